package ru.garvovio.bc961debugger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class InterpreterTest {
    private final Interpreter interpreter = new Interpreter();
    private final StringBuffer output = new StringBuffer();

    {
        interpreter.setWriteCallback((_interpreter, str) -> output.append(str));
    }

    @Test
    public void wholeLineBreakpointPausesUntilContinued() throws Exception {
        CountDownLatch paused = new CountDownLatch(1);
        int[] line = new int[1];
        String[] outputAtPause = new String[1];
        interpreter.setBreakpointCallback((_interpreter, breakLine, breakPos) -> false);
        interpreter.setPausedCallback(_interpreter -> {
            line[0] = _interpreter.getCurrentLine();
            outputAtPause[0] = output.toString();
            paused.countDown();
        });
        interpreter.addBreakpoint(2);
        Thread run = new Thread(() -> {
            try {
                interpreter.interpret("cn\nn", true);
            } catch (InterruptedException ignored) {
            }
        });
        run.start();

        assertTrue(paused.await(10, TimeUnit.SECONDS));
        assertEquals(2, line[0]);
        assertEquals("1", outputAtPause[0]);
        interpreter.continueExecution();
        run.join(10000);
        assertEquals("11", output.toString());
    }
}

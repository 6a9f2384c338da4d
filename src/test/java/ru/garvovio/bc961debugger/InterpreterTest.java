/*
 * Checks an Interpreter by feeding it program text and comparing what it writes, its memory list
 * and pointer, or its exception messages. Within one test method the memory and pointer carry over
 * from run to run unless clearState is called. The run helper swallows ExitException, so an early
 * stop still returns the text written so far. The breakpoint test runs the interpreter on a second
 * thread and waits on a latch until the paused callback fires.
 */
package ru.garvovio.bc961debugger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class InterpreterTest {
    /**
     * JUnit builds a new test object for each test method, so each test gets its own Interpreter.
     */
    private final Interpreter interpreter = new Interpreter();
    /**
     * StringBuffer is synchronized, which matters in the breakpoint test, where the interpreter
     * thread appends while the test thread reads.
     */
    private final StringBuffer output = new StringBuffer();

    {
        // Set in an instance initializer so every write from the interpreter lands in the buffer
        // before any test body runs.
        interpreter.setWriteCallback((_interpreter, str) -> output.append(str));
    }

    /** Runs the code to its end or its '-', and returns what it wrote. */
    private String run(String code) throws InterruptedException {
        // Only the captured text is cleared; memory and pointer stay as the previous run left
        // them.
        output.setLength(0);
        try {
            interpreter.interpret(code, false);
        } catch (Interpreter.ExitException ignored) {
        }
        return output.toString();
    }

    /**
     * Neither output nor state is reset here, and any exception other than
     * Interpreter.RuntimeException propagates unchanged.
     */
    private String error(String code) throws InterruptedException {
        try {
            interpreter.interpret(code, false);
        } catch (Interpreter.RuntimeException e) {
            return e.getMessage();
        }
        throw new AssertionError("no error for " + code);
    }

    private void assertMemory(int pointer, Integer... cells) {
        // The whole list is compared, so the number of cells must match as well as their values.
        assertEquals(Arrays.asList(cells), interpreter.getMemory());
        assertEquals(pointer, interpreter.getMemoryPtr());
    }

    @Test
    public void outputInstructions() throws Exception {
        assertEquals("65A65 A0\n", run("CCCCCCccccc n9ag>"));
    }

    @Test
    public void cellAndPointerInstructions() throws Exception {
        run("o i Cccccc O");
        assertMemory(0, 5);
        // This run continues on the single cell [5] left by the previous run, so the expected
        // lists grow step by step.
        run("K c k I");
        assertMemory(1, 5, 0, 0);
        run("k G k P");
        assertMemory(3, 5, 0, 2, 3);
        run("c J P");
        assertMemory(4, 5, 0, 2, 4, 4);
        run("N L R");
        // Only a range is asserted, so this run's exact value in cell 0 is not fixed by the test.
        assertTrue(interpreter.getMemory().get(0) >= 0 && interpreter.getMemory().get(0) <= 100);
        run("L c M[2] X[-1]");
        assertMemory(1, 2, 1, 1, 4, 4);
        run("M[ 5 ]");
        assertMemory(6, 2, 0, 1, 4, 4, 0, 1);
        assertTrue(error("N M[-1]").contains("'M' value maked negative value"));

        // Resets memory, so the expectations that follow start from scratch instead of the five or
        // more cells built above.
        interpreter.clearState();
        run("ccc K L cc i x[+1]");
        assertMemory(2, 3, 2, 3);
        run("k c i m[+0]");
        assertMemory(2, 3, 3, 0, 1);
        assertEquals("Error! No left cell available.", error("N x[-0]"));
    }

    @Test
    public void controlInstructions() throws Exception {
        assertEquals("321", run("ccc6 n o1"));
        assertEquals("0", run("6n1 n"));

        run("ccc k ccccc i");
        assertEquals("30\n", run("(t < k ! n)(t > k ! 9)(k = k ! g)(t ~ k ! >)"));
        assertEquals("8-3-15-3", run("{t + k}n {k - t}n {t * k}n {t % k}n"));
        assertTrue(error("L {k % t}").contains("(Division by zero)"));

        long start = System.nanoTime();
        assertEquals("0", run("S[ 50 ]n"));
        // The lower bound is 50 ms in nanoseconds.
        assertTrue(System.nanoTime() - start >= 50_000_000);
        assertEquals("0", run("/* n */n/* n"));
        assertEquals("00", run("n/n"));
        assertEquals("000", run("(t = t ! n _ n)n n-n"));
    }

    @Test
    public void rejectedPrograms() throws Exception {
        String[][] cases = {
                {"c\n6", "loop_invalid: Loop start on position 2:1"},
                {"(", "if_invalid"},
                {"{", "arithm_invalid"},
                {"S[", "brakets_invalid"},
                {"S", "'S' opcode can't be used without argument"},
                {"M", "'M' opcode can't be used without argument"},
                {"X", "'X' opcode can't be used without argument"},
                {"m", "'m' opcode can't be used without argument"},
                {"x[+]", "'x' opcode can't be used without argument"},
                {"(t < ! n)", "on 1:7: If statement invalid"},
                {"(t < t n)", "If statement missing code_if_true"},
                {"{t + t - t}", "on 1:8: Arithm statement invalid"},
                {"cc6o\n1 S[1]cS", "on 2:8: 'S' opcode can't be used without argument"},
        };
        for (String[] c : cases) {
            // Cleared before each case so state from the previous rejected program cannot affect
            // the next; the program text labels a failing assertion.
            interpreter.clearState();
            assertTrue(c[0], error(c[0]).contains(c[1]));
        }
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
        // interpret blocks while paused, so it runs on its own thread and the test thread waits on
        // the latch.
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
        // The join is bounded so a run that never resumes cannot hang the test.
        run.join(10000);
        assertEquals("11", output.toString());
    }
}

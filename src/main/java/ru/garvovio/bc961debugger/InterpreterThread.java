/*
 * Runs one program on the interpreter and reports how the run ended through one of two callbacks,
 * both called on the thread running run. An ExitException counts as a normal end, so onEnd fires.
 * A RuntimeException or an interruption goes to onException, and the early return keeps onEnd from
 * firing as well.
 */
package ru.garvovio.bc961debugger;

class InterpreterThread extends Thread {
    private final String executionCode;
    private final Interpreter interpreter;
    private final InterpreterOnExecutionEnd onEnd;
    private final InterpreterOnException onException;

    InterpreterThread(Interpreter interpreter, String executionCode, InterpreterOnExecutionEnd onEnd, InterpreterOnException onException) {
        this.interpreter = interpreter;
        this.executionCode = executionCode;
        this.onEnd = onEnd;
        this.onException = onException;
    }

    @Override
    public void run() {
        try {
            interpreter.interpret(executionCode, true);
        } catch (Interpreter.ExitException ignored) {
        } catch (Interpreter.RuntimeException | InterruptedException e) {
            onException.onInterpreterException(interpreter, e);
            return;
        }
        onEnd.onInterpreterExecutionEnded(interpreter);
    }
}

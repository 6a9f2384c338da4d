/*
 * Callback invoked with the interpreter once a run ends normally.
 */
package ru.garvovio.bc961debugger;

interface InterpreterOnExecutionEnd {
    void onInterpreterExecutionEnded(Interpreter interpreter);
}

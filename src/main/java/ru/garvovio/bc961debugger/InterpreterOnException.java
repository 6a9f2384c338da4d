/*
 * Callback given the interpreter and the exception that stopped its run.
 */
package ru.garvovio.bc961debugger;

interface InterpreterOnException {
    void onInterpreterException(Interpreter interpreter, Exception exception);
}

/*
 * Runs a program written one instruction per character over a growable list of integer cells with
 * one pointer, sending output and reading input through replaceable callbacks. interpret first
 * pairs every block opener with its closer through buildLookupTables, then walks the text
 * character by character, using those pairs to jump over loops, comments and bracketed arguments.
 * The inside of ( ) and { } blocks goes to ifInterpret and arithmInterpret; ifInterpret runs its
 * body by calling interpret again. The fields line and linePos track the source position and are
 * shared by all these calls, and breakpoints are matched against them. When debugging is on and a
 * breakpoint callback is set, interpret checks atomic pause and step flags before each character,
 * so another thread can halt, resume and single-step the run.
 */
package ru.garvovio.bc961debugger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

/**
 * Memory, pointer and position persist between calls to interpret until clearState resets them, so
 * several programs can run against the same cells.
 */
public class Interpreter {

    /**
     * By default output is discarded and both kinds of input fail until the environment installs
     * its own callbacks.
     */
    private OutCallback outCallback = (interpreter, data) -> {};
    private InCallback inCallback = interpreter -> {
        throw new RuntimeException("STDIN reading need to be environment implemented!");
    };
    private ReadFileImpl readFileImpl = (interpreter, data) -> {
        throw new RuntimeException("'r' instruction need to be environment implemented!");
    };
    /**
     * Index of the current cell; 'i' and 'I' stop at 0, while 'J', 'M', 'X' and 'm'/'x' can set it
     * directly.
     */
    private int memoryPtr = 0;
    /**
     * Starts with one zero cell and only grows, by appending zeros; only clearState shrinks it.
     */
    private final List<Integer> memory = new ArrayList<Integer>(Collections.singletonList(0));
    /**
     * 1-based position of the character being executed, moved forward by interpret, ifInterpret
     * and arithmInterpret as they scan.
     */
    private int line = 1, linePos = 1;

    /**
     * Set by pauseExecution, by a breakpoint hit, or after a step; interpret waits in a polling
     * loop while it is true.
     */
    private final AtomicBoolean paused = new AtomicBoolean(false);
    /**
     * One-shot request from flagToMakeStep that lets a paused interpret run one more loop
     * iteration and then pause again.
     */
    private final AtomicBoolean makeStep = new AtomicBoolean(false);
    private BreakpointCallback breakpointCallback;
    private PausedCallback pausedCallback;
    /**
     * Line number to the set of paused columns; column 0 stands for the whole line.
     */
    private final Map<Integer, Set<Integer>> breakpoints = new HashMap<Integer, Set<Integer>>();


    // Maps every opening block character to its closing one and back; unclosed comments run to the end of code.
    private static void buildLookupTables(String code, Map<Integer, Integer> loop_ends, Map<Integer, Integer> if_ends,
                                          Map<Integer, Integer> arithm_ends, Map<Integer, Integer> brackets_ends,
                                          Map<Integer, Integer> comment_ends) throws RuntimeException {
        // Counts lines only for error messages; every unclosed-block exception here gets column 1.
        int line = 1;
        for (int i = 0; i < code.length(); ++i) {
            switch (code.charAt(i)) {
                case '\n':
                    line += 1;
                    continue;
                // Counts nested '6' against '1' going forward, ignoring comments and other blocks,
                // so any '1' (even inside S[10]) can close the loop. Both directions are stored,
                // so a jump from either end finds the other. Example "6(61)1": the count goes 1, 2
                // at index 2, 1 at index 3, 0 at index 5, giving 0↔5.
                case '6': {
                    int open_count = 1, pos = i;
                    while (open_count > 0) {
                        pos += 1;
                        // Reaching the end with the count above zero means this opener has no
                        // closer.
                        if (pos >= code.length()) throw new LoopInvalidException(line, 1);
                        if (code.charAt(pos) == '6') open_count += 1;
                        if (code.charAt(pos) == '1') open_count -= 1;
                    }
                    loop_ends.put(i, pos);
                    loop_ends.put(pos, i);
                    break;
                }
                // Same nesting scan for if blocks; a ')' inside a bracket argument or comment
                // still counts.
                case '(': {
                    int open_count = 1, pos = i;
                    while (open_count > 0) {
                        pos += 1;
                        if (pos >= code.length()) throw new IfInvalidException(line, 1);
                        if (code.charAt(pos) == '(') open_count += 1;
                        if (code.charAt(pos) == ')') open_count -= 1;
                    }
                    if_ends.put(i, pos);
                    if_ends.put(pos, i);
                    break;
                }
                case '{': {
                    int open_count = 1, pos = i;
                    while (open_count > 0) {
                        pos += 1;
                        if (pos >= code.length()) throw new ArithmInvalidException(line, 1);
                        if (code.charAt(pos) == '{') open_count += 1;
                        if (code.charAt(pos) == '}') open_count -= 1;
                    }
                    arithm_ends.put(i, pos);
                    arithm_ends.put(pos, i);
                    break;
                }
                case '[': {
                    int open_count = 1, pos = i;
                    while (open_count > 0) {
                        pos += 1;
                        if (pos >= code.length()) throw new BracketsInvalidException(line, 1);
                        if (code.charAt(pos) == '[') open_count += 1;
                        if (code.charAt(pos) == ']') open_count -= 1;
                    }
                    brackets_ends.put(i, pos);
                    brackets_ends.put(pos, i);
                    break;
                }
                case '/':
                    if (i + 1 < code.length() && code.charAt(i + 1) == '*') {
                        int pos = i + 1;
                        while (true) {
                            pos += 1;
                            // Unclosed comment: it is paired with the last character and i is set
                            // past the end, so nothing after it is scanned for blocks.
                            if (pos + 1 >= code.length()) {
                                comment_ends.put(i, code.length() - 1);
                                comment_ends.put(code.length() - 1, i);
                                i = code.length();
                                break;
                            }
                            if (code.charAt(pos) == '*' && code.charAt(pos + 1) == '/') {
                                comment_ends.put(i, pos + 1);
                                comment_ends.put(pos + 1, i);
                                i = pos + 1;
                                break;
                            }
                        }
                    }
                    break;
            }
        }
    }
    /**
     * Runs code from its first character with line and linePos continuing from their current
     * values. It returns at the end of the text or on '_', which leaves only this level, so '_' in
     * an if body resumes the code after that block. A failed lookup or a syntax error throws out
     * of every level.
     */
    public void interpret(final String code, boolean mayBeDebugged) throws InterruptedException {
        final Map<Integer, Integer> loop_ends = new HashMap<Integer, Integer>(),
                                    if_ends = new HashMap<Integer, Integer>(),
                                    arithm_ends = new HashMap<Integer, Integer>(),
                                    brackets_ends = new HashMap<Integer, Integer>(),
                                    comment_ends = new HashMap<Integer, Integer>();
        // The tables are built for each call, so if bodies and files read by 'r' get indices
        // relative to their own text.
        buildLookupTables(code, loop_ends, if_ends, arithm_ends, brackets_ends, comment_ends);
        // Without a breakpoint callback every debugging check is skipped, including pause and step
        // requests.
        if (mayBeDebugged && breakpointCallback == null) mayBeDebugged = false;
        // Column where this text begins; for an if body this is mid-line, so rewinding onto the
        // body's first line must restore it rather than 1.
        final int startLinePos = linePos;
        for (int i = 0; i < code.length(); ++i) {
            // The lambda below may only capture effectively final values, so the current index is
            // copied and the counters are kept in one-element arrays. The lambda is rebuilt each
            // iteration so it sees this iteration's index.
            int ti = i; final int[] tline = new int[]{line}, tlinePos = new int[]{linePos};
            // Moves the line/position counters past the given index, onto the character that runs
            // next, and returns that index. A backward jump first moves them back to the start of
            // the target's line.
            final Function<Integer, Integer> updateI = ni -> {
                int from = ti;
                if (ni < ti) {
                    // Start of the target's line; lastIndexOf returns -1 on the first line, which
                    // gives 0.
                    from = code.lastIndexOf('\n', ni) + 1;
                    // Undoes one line for each newline between that line start and the current
                    // index.
                    for (int j = from; j < ti; ++j) {
                        if (code.charAt(j) == '\n') tline[0] -= 1;
                    }
                    tlinePos[0] = from > 0 ? 1 : startLinePos;
                }
                // Counts up to and including the target, so the counters end one past it, on the
                // character the next ++i reaches. Example: "S[5]c" from column 1, target 3: four
                // non-newline steps give column 5, the 'c'.
                for (int j = from; j <= ni; ++j) {
                    if (code.charAt(j) == '\n') {
                        tline[0] += 1;
                        tlinePos[0] = 1;
                    } else {
                        tlinePos[0] += 1;
                    }
                }
                line = tline[0];
                linePos = tlinePos[0];
                return ni;
            };
            // Checked once per character, so interrupting the running thread stops the program;
            // Thread.interrupted also clears the flag.
            if (Thread.interrupted()) throw new InterruptedException();
            if (mayBeDebugged) {
                // A true result from the callback resumes at once; false leaves the run paused.
                if (hasBreakpoint(line, linePos)) {
                    paused.set(true);
                    if (breakpointCallback.onBreakpoint(this, line, linePos)) {
                        continueExecution();
                    }
                }
                // The pause callback is told once before the wait begins, not on each poll.
                if (paused.get() && pausedCallback != null) {
                    pausedCallback.onPause(this);
                }
                // Polls every 100 ms; a step request releases the wait without clearing makeStep.
                while (paused.get()) {
                    Thread.sleep(100);
                    if (makeStep.get()) {
                        paused.set(false);
                    }
                }
                // Pausing again here means the step covers this one character, and the next
                // iteration waits again.
                if (makeStep.get()) {
                    makeStep.set(false);
                    paused.set(true);
                }
            }
            // Characters with no case do nothing but still move linePos one column on.
            switch (code.charAt(i)) {
                // Skips the ++linePos below, because a new line starts at column 1.
                case '\n':
                    line += 1; linePos = 1;
                    continue;
                case '>':
                    outCallback.write(this, "\n");
                    break;
                // Unlike '_', the exception passes through every nested interpret, ifInterpret and
                // 'r' call.
                case '-':
                    throw new ExitException();
                case '_':
                    return;
                // Writes the number, a space and the character with that code; a negative value
                // prints as character 0. Example: 65 gives "65 A".
                case 'a':
                    outCallback.write(this, String.format(Locale.ROOT, "%d %c",
                            memory.get(memoryPtr),
                            (char)(memory.get(memoryPtr) >= 0 ? memory.get(memoryPtr) : 0)));
                    break;
                // Whole-number input is stored as a number, anything else as the code of its first
                // character: "12" stores 12, "x" stores 120. An empty reply makes charAt throw.
                case 'e': {
                    String user_input = inCallback.read(this);
                    try {
                        memory.set(memoryPtr, Integer.parseInt(user_input));
                    } catch (NumberFormatException ignored) {
                        memory.set(memoryPtr, (int)user_input.charAt(0));
                    }
                    break;
                }
                // Moving right past the end appends a zero cell; 'K' also carries the old cell's
                // value into the new one.
                case 'K':
                case 'k':
                    memoryPtr += 1;
                    if (memory.size() <= memoryPtr) {
                        memory.add(0);
                    }
                    if (code.charAt(i) == 'K') {
                        memory.set(memoryPtr, memory.get(memoryPtr - 1));
                    }
                    break;
                // At cell 0 both forms do nothing; 'I' carries the value left.
                case 'I':
                case 'i':
                    if (memoryPtr > 0) {
                        memoryPtr -= 1;
                        if (code.charAt(i) == 'I') {
                            memory.set(memoryPtr, memory.get(memoryPtr + 1));
                        }
                    }
                    break;
                case 'G':
                    memory.set(memoryPtr, memoryPtr);
                    break;
                case 'N':
                    memoryPtr = 0;
                    break;
                // Appends one cell if the pointer is past the end, which 'J' can cause, then
                // stores the pointer's own index.
                case 'P':
                    if (memory.size() <= memoryPtr) {
                        memory.add(0);
                    }
                    memory.set(memoryPtr, memoryPtr);
                    break;
                case 'g':
                    outCallback.write(this, String.valueOf(memoryPtr));
                    break;
                // nextInt(101) gives 0 to 100 inclusive.
                case 'R':
                    memory.set(memoryPtr, new Random().nextInt(101));
					break;
                // S[n] sleeps n milliseconds. Whitespace inside the brackets is removed first; a
                // non-number makes parseInt throw.
                case 'S': {
                    if (code.length() <= i + 1 || code.charAt(i + 1) != '[') {
                        throw new InvalidSyntaxException("'S' opcode can't be used without argument! Usage: S[<positive_integer>]",
                                line, linePos);
                    }
                    final int end = brackets_ends.get(i + 1);
                    final int argument = Integer.parseInt(code.substring(i + 2, end).replaceAll("\\s+", ""));
                    if (argument < 0) {
                        throw new InvalidSyntaxException("'S' opcode can't be used with negative argument! Usage: S[<positive_integer>]",
                                line, linePos);
                    }
                    Thread.sleep(argument);
                    // Jumps to the ']', so the next character run is the one after it.
                    i = updateI.apply(end);
                    continue;
                }
                // M[n] swaps the current cell with the one n cells away, X[n] copies the current
                // cell there, and both then move the pointer to that cell. n may be negative.
                // Example: pointer 2 over [0,0,7], M[-1] gives [0,7,0] with pointer 1.
                case 'M':
                case 'X': {
                    if (code.length() <= i + 1 || code.charAt(i + 1) != '[') {
                        throw new InvalidSyntaxException(code.charAt(i) == 'M' ? "'M' opcode can't be used without argument! Usage: M[<positive_integer>]"
                                                                               : "'X' opcode can't be used without argument! Usage: X[<positive_integer>]",
                                line, linePos);
                    }
                    final int end = brackets_ends.get(i + 1);
                    final int argument = Integer.parseInt(code.substring(i + 2, end).replaceAll("\\s+", ""));

                    // The error is also printed to standard error before the exception.
                    if (memoryPtr + argument < 0) {
                        System.err.println("Error! Pointer Location is negative.");
                        throw new InvalidSyntaxException(code.charAt(i) == 'M' ? "'M' value maked negative value with current cookie ptr!"
                                                                               : "'X' value maked negative value with current cookie ptr!",
                                line, linePos);
                    }
                    // Appends zeros until the target index exists.
                    if (memoryPtr + argument >= memory.size()) {
                        for (int q = memory.size(); q <= memoryPtr + argument; ++q) {
                            memory.add(0);
                        }
                    }

                    if (code.charAt(i) == 'M') {
                        int tmp = memory.get(memoryPtr);
                        memory.set(memoryPtr, memory.get(memoryPtr+argument));
                        memory.set(memoryPtr+argument, tmp);
                    } else {
                        memory.set(memoryPtr+argument, memory.get(memoryPtr));
                    }
                    i = updateI.apply(end);
                    memoryPtr += argument;
                    continue;
                }
                // The two-character argument (whitespace removed) picks a neighbour with '+'
                // (right) or '-' (left); that neighbour's value is the target index. 'x' copies
                // the current cell there, 'm' copies it and zeroes the current cell. A second
                // character of '1' moves the pointer to the target. Example: pointer 1 over [4,5],
                // x[-0] grows memory to five cells and sets cell 4 to 5.
                case 'm':
                case 'x': {
                    if (code.length() <= i + 1 || code.charAt(i + 1) != '[') {
                        if (code.charAt(i) == 'm') {
                            throw new InvalidSyntaxException("'m' opcode can't be used without argument! Usage: m[<+/-><0/1>]", line, linePos);
                        }
                        throw new InvalidSyntaxException("'x' opcode can't be used without argument! Usage: x[<+/-><0/1>]", line, linePos);
                    }
                    final int end = brackets_ends.get(i + 1);
                    final String conv = code.substring(i + 2, end).replaceAll("\\s+", "");
                    if (conv.length() != 2) {
                        if (code.charAt(i) == 'm') {
                            throw new InvalidSyntaxException("'m' opcode can't be used without argument! Usage: m[<+/-><0/1>]", line, linePos);
                        }
                        throw new InvalidSyntaxException("'x' opcode can't be used without argument! Usage: x[<+/-><0/1>]", line, linePos);
                    }

                    int target_index;
                    if (conv.charAt(0) == '+') {
                        // The right neighbour must already exist, or List.get throws.
                        target_index = memory.get(memoryPtr + 1);
                    } else if (conv.charAt(0) == '-') {
                        if (memoryPtr == 0) {
                            throw new RuntimeException("Error! No left cell available.");
                        }
                        target_index = memory.get(memoryPtr - 1);
                    } else {
                        if (code.charAt(i) == 'm') {
                            throw new InvalidSyntaxException("'m' opcode can't be used without argument! Usage: m[<+/-><0/1>]", line, linePos);
                        }
                        throw new InvalidSyntaxException("'x' opcode can't be used without argument! Usage: x[<+/-><0/1>]", line, linePos);
                    }

                    // Appends zeros until the target index exists.
                    if (memory.size() <= target_index)
                        for (int q = memory.size(); q <= target_index; ++q) memory.add(0);
                    if (code.charAt(i) == 'x') {
                        memory.set(target_index, memory.get(memoryPtr));
                    } else {
                        memory.set(target_index, memory.get(memoryPtr));
                        memory.set(memoryPtr, 0);
                    }
                    if (conv.charAt(1) == '1') {
                        memoryPtr = target_index;
                    }
                    i = updateI.apply(end);
                    continue;
                }
                // Decrements but stops at 0.
                case 'o':
                    if (memory.get(memoryPtr) > 0) {
                        memory.set(memoryPtr, memory.get(memoryPtr) - 1);
                    }
                    break;
                // Writes the cell as one character; a negative value becomes character 0.
                case '9':
                    final char outchar = (char)(memory.get(memoryPtr) >= 0 ? memory.get(memoryPtr) : 0);
                    outCallback.write(this, String.valueOf(outchar));
                    break;
                case 'n':
                    outCallback.write(this, String.valueOf(memory.get(memoryPtr)));
                    break;
                case 'C':
                    memory.set(memoryPtr, memory.get(memoryPtr) + 10);
                    break;
                case 'c':
                    memory.set(memoryPtr, memory.get(memoryPtr) + 1);
                    break;
                case 'L':
                    memory.set(memoryPtr, 0);
                    break;
                // The pointer becomes the cell's value: 3 moves it to index 3. No cell is created
                // at the new index.
                case 'J':
                    if (memoryPtr >= memory.size()) {
                        memory.add(0);
                    }
                    memoryPtr = memory.get(memoryPtr);
                    break;
				// Subtracts 10 only when the value is above 10: 15 becomes 5, 10 stays 10.
				case 'O':
                    if (memory.get(memoryPtr) > 10) {
                        memory.set(memoryPtr, memory.get(memoryPtr) - 10);
                    }
					break;
                // A '/' that opens no comment is skipped like any other unknown character.
                case '/':
                    if (comment_ends.containsKey(i)) {
                        i = updateI.apply(comment_ends.get(i));
                        continue;
                    }
                    break;
                // On a zero cell, jumps to the matching '1'; the next ++i resumes after it.
                case '6': {
                    if (memory.get(memoryPtr) == 0) {
                        i = updateI.apply(loop_ends.get(i));
                        continue;
                    }
                    break;
                }
                // On a non-zero cell, jumps back to the matching '6'; ++i then resumes at the
                // loop's first character, so the '6' test is not repeated. Example: cell 2 with
                // "6o1" runs 'o' twice, then leaves the loop.
                case '1': {
                    if (memory.get(memoryPtr) != 0) {
                        i = updateI.apply(loop_ends.get(i));
                        continue;
                    }
                    break;
                }
                // The text between the parentheses goes to ifInterpret. updateI then recounts the
                // position from the snapshot taken before the block, replacing whatever the nested
                // scan left in line and linePos.
                case '(': {
                    if (code.length() <= i + 1) {
                        throw new InvalidSyntaxException("If statement can't be used without body! Usage: (<op1> <operation> <op2> ! <code_if_true>)", line, linePos);
                    }
                    final int end = if_ends.get(i);
                    ifInterpret(code.substring(i + 1, end), mayBeDebugged);
                    i = updateI.apply(end);
                    continue;
                }
                // Arithmetic block: same handling, without nested execution.
                case '{': {
                    if (code.length() <= i + 1) {
                        throw new InvalidSyntaxException("Arithmetic block can't be used without body! Usage: {<op1> <operation> <op2>}", line, linePos);
                    }
                    final int end = arithm_ends.get(i);
                    arithmInterpret(code.substring(i + 1, end));
                    i = updateI.apply(end);
                    continue;
                }
                // Runs the named file's text against the same memory and pointer. Its characters
                // advance line and linePos, so after it returns the counters continue from where
                // the file's text ended, not from the 'r'.
                case 'r':
                    outCallback.write(this, "File name: ");
                    String filename = inCallback.read(this);
                    interpret(readFileImpl.readFile(this, filename), mayBeDebugged);
                    break;
            }
            // Every character that ends with break moves one column on. The cases that move the
            // counters themselves continue instead.
            ++linePos;
        }
    }

    /**
     * Reads operands and one comparison from the header up to '!'; the rest of the text after '!'
     * is the body. 't' is the current cell, 'k' the right neighbour, 'i' the left; the first one
     * seen is the left operand, and other characters such as spaces are skipped. Example: "t = k !
     * c" over [3,3] with pointer 0 runs " c", making cell 0 equal to 4.
     */
    private void ifInterpret(String code, boolean mayBeDebugged) throws InterruptedException {
        Optional<Integer> arg1 = Optional.empty(), arg2 = Optional.empty();
        IfOperation op = IfOperation.NOT_SET;
        Optional<String> body = Optional.empty();

        // The counters start on the opening '(' and move on to the first character.
        ++linePos;
        // The loop stops once '!' is seen, so '<', '>' or '=' in the body are never read as
        // header.
        for (int i = 0; i < code.length() && !body.isPresent(); ++i) {
            switch (code.charAt(i)) {
                case '~': {
                    if (op != IfOperation.NOT_SET) {
                        throw new InvalidSyntaxException("If statement invalid! Usage: (<op1> <operation> <op2> ! <code_if_true>)", line, linePos);
                    }
                    op = IfOperation.NOT_EQUAL;
                    break;
                }
                case '=': {
                    if (op != IfOperation.NOT_SET) {
                        throw new InvalidSyntaxException("If statement invalid! Usage: (<op1> <operation> <op2> ! <code_if_true>)", line, linePos);
                    }
                    op = IfOperation.EQUAL;
                    break;
                }
                case '<': {
                    if (op != IfOperation.NOT_SET) {
                        throw new InvalidSyntaxException("If statement invalid! Usage: (<op1> <operation> <op2> ! <code_if_true>)", line, linePos);
                    }
                    op = IfOperation.SMALLER;
                    break;
                }
                case '>': {
                    if (op != IfOperation.NOT_SET) {
                        throw new InvalidSyntaxException("If statement invalid! Usage: (<op1> <operation> <op2> ! <code_if_true>)", line, linePos);
                    }
                    op = IfOperation.GREATER;
                    break;
                }
                case '!':
                    body = Optional.of(code.substring(i + 1));
                    break;
                case 'k':
                    if (!arg1.isPresent()) {
                        // The neighbour must exist: 'k' at the last cell or 'i' at cell 0 makes
                        // List.get throw.
                        arg1 = Optional.of(memory.get(memoryPtr + 1));
                    } else {
                        if (arg2.isPresent()) {
                            throw new InvalidSyntaxException("If statement invalid! Usage: (<op1> <operation> <op2> ! <code_if_true>)", line, linePos);
                        }
                        arg2 = Optional.of(memory.get(memoryPtr + 1));
                    }
                    break;
                case 'i':
                    if (!arg1.isPresent()) {
                        arg1 = Optional.of(memory.get(memoryPtr - 1));
                    } else {
                        if (arg2.isPresent()) {
                            throw new InvalidSyntaxException("If statement invalid! Usage: (<op1> <operation> <op2> ! <code_if_true>)", line, linePos);
                        }
                        arg2 = Optional.of(memory.get(memoryPtr - 1));
                    }
                    break;
                case 't':
                    if (!arg1.isPresent()) {
                        arg1 = Optional.of(memory.get(memoryPtr));
                    } else {
                        if (arg2.isPresent()) {
                            throw new InvalidSyntaxException("If statement invalid! Usage: (<op1> <operation> <op2> ! <code_if_true>)", line, linePos);
                        }
                        arg2 = Optional.of(memory.get(memoryPtr));
                    }
                    break;
                case '\n':
                    line += 1; linePos = 1;
                    continue;
            }
            ++linePos;
        }

        // Missing operands are reported first; a missing operator reaches the default case below.
        if (!arg1.isPresent() || !arg2.isPresent()) {
            throw new InvalidSyntaxException("If statement invalid! Usage: (<op1> <operation> <op2> ! <code_if_true>)", line, linePos);
        }
        if (!body.isPresent()) {
            throw new InvalidSyntaxException("If statement missing code_if_true! Usage: (<op1> <operation> <op2> ! <code_if_true>)", line, linePos);
        }

        // The header scan leaves line and linePos on the first character after '!', so positions
        // inside the body match the source. equals compares the boxed values, not the objects.
        switch (op) {
            case SMALLER:
                if (arg1.get() < arg2.get()) {
                    interpret(body.get(), mayBeDebugged);
                }
                break;
            case GREATER:
                if (arg1.get() > arg2.get()) {
                    interpret(body.get(), mayBeDebugged);
                }
                break;
            case EQUAL:
                if (arg1.get().equals(arg2.get())) {
                    interpret(body.get(), mayBeDebugged);
                }
                break;
            case NOT_EQUAL:
                if (!arg1.get().equals(arg2.get())) {
                    interpret(body.get(), mayBeDebugged);
                }
                break;
            default:
                throw new InvalidSyntaxException("If statement invalid! Usage: (<op1> <operation> <op2> ! <code_if_true>)", line, linePos);
        }

    }
    /**
     * Reads two operands ('t', 'k', 'i' as in ifInterpret) and one of + - * % from the whole text,
     * then stores the result in the current cell. '%' is integer division truncating toward zero:
     * [7,2] with "t % k" stores 3. Results use int arithmetic and wrap on overflow.
     */
    private void arithmInterpret(String code) {
        Optional<Integer> arg1 = Optional.empty(), arg2 = Optional.empty();
        ArithmOperation op = ArithmOperation.NOT_SET;

        // The counters start on the opening '{' and move on to the first character.
        ++linePos;
        // There is no terminator: every character is read, and unknown ones are skipped. '-' here
        // is subtraction, not exit.
        for (int i = 0; i < code.length(); ++i) {
            switch (code.charAt(i)) {
                case '%': {
                    if (op != ArithmOperation.NOT_SET) {
                        throw new InvalidSyntaxException("Arithm statement invalid! Usage: {<op1> <operation> <op2>}", line, linePos);
                    }
                    op = ArithmOperation.DIV;
                    break;
                }
                case '-': {
                    if (op != ArithmOperation.NOT_SET) {
                        throw new InvalidSyntaxException("Arithm statement invalid! Usage: {<op1> <operation> <op2>}", line, linePos);
                    }
                    op = ArithmOperation.SUB;
                    break;
                }
                case '+': {
                    if (op != ArithmOperation.NOT_SET) {
                        throw new InvalidSyntaxException("Arithm statement invalid! Usage: {<op1> <operation> <op2>}", line, linePos);
                    }
                    op = ArithmOperation.ADD;
                    break;
                }
                case '*': {
                    if (op != ArithmOperation.NOT_SET) {
                        throw new InvalidSyntaxException("Arithm statement invalid! Usage: {<op1> <operation> <op2>}", line, linePos);
                    }
                    op = ArithmOperation.MUL;
                    break;
                }
                case 'k':
                    if (!arg1.isPresent()) {
                        arg1 = Optional.of(memory.get(memoryPtr + 1));
                    } else {
                        if (arg2.isPresent()) {
                            throw new InvalidSyntaxException("Arithm statement invalid! Usage: {<op1> <operation> <op2>}", line, linePos);
                        }
                        arg2 = Optional.of(memory.get(memoryPtr + 1));
                    }
                    break;
                case 'i':
                    if (!arg1.isPresent()) {
                        arg1 = Optional.of(memory.get(memoryPtr - 1));
                    } else {
                        if (arg2.isPresent()) {
                            throw new InvalidSyntaxException("Arithm statement invalid! Usage: {<op1> <operation> <op2>}", line, linePos);
                        }
                        arg2 = Optional.of(memory.get(memoryPtr - 1));
                    }
                    break;
                case 't':
                    if (!arg1.isPresent()) {
                        arg1 = Optional.of(memory.get(memoryPtr));
                    } else {
                        if (arg2.isPresent()) {
                            throw new InvalidSyntaxException("Arithm statement invalid! Usage: {<op1> <operation> <op2>}", line, linePos);
                        }
                        arg2 = Optional.of(memory.get(memoryPtr));
                    }
                    break;
                case '\n':
                    line += 1; linePos = 1;
                    continue;
            }
            ++linePos;
        }

        if (!arg1.isPresent() || !arg2.isPresent()) {
            throw new InvalidSyntaxException("Arithm statement invalid! Usage: {<op1> <operation> <op2>}", line, linePos);
        }

        switch (op) {
            case ADD:
                memory.set(memoryPtr, arg1.get() + arg2.get());
                break;
            case SUB:
                memory.set(memoryPtr, arg1.get() - arg2.get());
                break;
            case MUL:
                memory.set(memoryPtr, arg1.get() * arg2.get());
                break;
            case DIV:
                // Checked before dividing, so division by zero becomes a syntax error at the
                // block's end position.
                if (arg2.get() == 0) {
                    throw new InvalidSyntaxException("Arithm statement second operand is invalid (Division by zero)! Usage: {<op1> <operation> <op2>}", line, linePos);
                }
                memory.set(memoryPtr, arg1.get() / arg2.get());
                break;
            default:
                throw new InvalidSyntaxException("Arithm statement invalid! Usage: {<op1> <operation> <op2>}", line, linePos);
        }
    }

    /**
     * The callback is invoked with each piece of text the program writes.
     */
    public void setWriteCallback(OutCallback callback) {
        this.outCallback = callback;
    }
    public void setReadCallback(InCallback callback) {
        this.inCallback = callback;
    }
    public void setReadFileImplementation(ReadFileImpl callback) {
        this.readFileImpl = callback;
    }
    /**
     * Resets memory to a single zero cell and the pointer, line and linePos, as at construction.
     * Breakpoints and the pause flags are kept.
     */
    public void clearState() {
        memoryPtr = 0;
        memory.clear();
        memory.add(0);
        line = 1;
        linePos = 1;
    }
    /**
     * Restores the default output and input; the file reader stays as set.
     */
    public void clearCallbacks() {
        outCallback = (interpreter, data) -> {};
        inCallback = interpreter -> {
            throw new RuntimeException("STDIN reading need to be environment implemented!");
        };
    }

    /**
     * Without this callback interpret ignores breakpoints and all pause and step requests.
     */
    public void setBreakpointCallback(BreakpointCallback callback) {
        this.breakpointCallback = callback;
    }
    /**
     * Optional; called each time interpret is about to wait while paused.
     */
    public void setPausedCallback(PausedCallback callback) {
        this.pausedCallback = callback;
    }
    /**
     * Stores position 0 for the whole line. Lookups find it at every position of that line.
     */
    public void addBreakpoint(int line) {
        addBreakpoint(line, 0);
    }
    /**
     * The column set for a line is created on first use.
     */
    public void addBreakpoint(int line, int linePos) {
        breakpoints.computeIfAbsent(line, k -> new HashSet<Integer>()).add(linePos);
    }
    public void removeBreakpoint(int line) {
        removeBreakpoint(line, 0);
    }
    /**
     * Removes only the exact column, so removing column 0 keeps column breakpoints and the
     * reverse.
     */
    public void removeBreakpoint(int line, int linePos) {
        if (breakpoints.containsKey(line)) {
            breakpoints.get(line).remove(linePos);
        }
    }
    /**
     * Matches the exact column or a whole-line entry at column 0.
     */
    public boolean hasBreakpoint(int line, int linePos) {
        if (!breakpoints.containsKey(line)) return false;
        return breakpoints.get(line).contains(linePos) || breakpoints.get(line).contains(0);
    }
    /**
     * Takes effect before the next character, and only when interpret runs with debugging on.
     */
    public void pauseExecution() {
        this.paused.set(true);
    }
    public void continueExecution() {
        this.paused.set(false);
    }
    public boolean executionPaused() {
        return this.paused.get();
    }
    /**
     * Accepted only while paused, and the result says whether it was. The released run covers one
     * loop iteration of the innermost running interpret.
     */
    public boolean flagToMakeStep() {
        if (this.paused.get()) {
            this.makeStep.set(true);
            return true;
        }
        return false;
    }
    public int getMemoryPtr() {
        return this.memoryPtr;
    }
    /**
     * Returns the live list, not a copy, so changes made through it affect the running program.
     */
    public List<Integer> getMemory() {
        return this.memory;
    }
    public int getCurrentLine() {
        return line;
    }
    public int getCurrentLinePos() {
        return linePos;
    }

    /**
     * Return true to keep running after the hit, false to stay paused.
     */
    public interface BreakpointCallback {
        boolean onBreakpoint(Interpreter interpreter, int line, int linePos);
    }
    public interface PausedCallback {
        void onPause(Interpreter interpreter);
    }
    public interface OutCallback {
        void write(Interpreter interpreter, String data);
    }
    /**
     * An InterruptedException thrown here propagates out of interpret.
     */
    public interface InCallback {
        String read(Interpreter interpreter) throws InterruptedException;
    }
    public interface ReadFileImpl {
        String readFile(Interpreter interpreter, String filepath);
    }

    /**
     * Every error raised by the interpreter extends this type, so callers can catch them all with
     * one catch.
     */
    public static class RuntimeException extends java.lang.RuntimeException {
        public RuntimeException(String msg) {
            super(msg);
        }
    }
    /**
     * Thrown by '-' to end the whole run, including nested calls.
     */
    public static class ExitException extends RuntimeException {
        public ExitException() {
            super("Regular exit");
        }
    }
    /**
     * The message has the form "invalid_syntax: Invalid syntax on line:column: text".
     */
    public static class InvalidSyntaxException extends RuntimeException {
        public InvalidSyntaxException(String msg, int line, int linePos) {
            super(String.format(Locale.ROOT, "invalid_syntax: Invalid syntax on %d:%d: %s", line, linePos, msg));
        }
    }
    /**
     * From buildLookupTables, always with column 1.
     */
    public static class LoopInvalidException extends RuntimeException {
        public LoopInvalidException(int line, int linePos) {
            super(String.format(Locale.ROOT, "loop_invalid: Loop start on position %d:%d is not having closing '1'!", line, linePos));
        }
    }
    public static class IfInvalidException extends RuntimeException {
        public IfInvalidException(int line, int linePos) {
            super(String.format(Locale.ROOT, "if_invalid: If start on position %d:%d is not having closing ')'!", line, linePos));
        }
    }
    public static class ArithmInvalidException extends RuntimeException {
        public ArithmInvalidException(int line, int linePos) {
            super(String.format(Locale.ROOT, "arithm_invalid: Arithmetic block start on position %d:%d is not having closing '{}'!", line, linePos));
        }
    }
    public static class BracketsInvalidException extends RuntimeException {
        public BracketsInvalidException(int line, int linePos) {
            super(String.format(Locale.ROOT, "brakets_invalid: Brakets block start on position %d:%d is not having closing ']'!", line, linePos));
        }
    }

    /**
     * NOT_SET until an operator character is seen; a second operator is a syntax error, and
     * NOT_SET at the end means none was given.
     */
    private enum IfOperation {
        NOT_SET,
        GREATER,
        SMALLER,
        EQUAL,
        NOT_EQUAL
    }

    private enum ArithmOperation {
        NOT_SET,
        ADD,
        SUB,
        MUL,
        DIV
    }
}

/*
 * Loads a program the user picks, runs it on a worker thread, and shows its output, input prompts
 * and memory cells. The worker reaches the activity only through callbacks set in onCreate. View
 * updates are posted with runOnUiThread, and input comes from a blocking queue that the text field
 * fills. cellsList mirrors the interpreter's memory and currentActiveCell mirrors its pointer;
 * updateCellManager syncs them and clearState resets them. The file button stays disabled from the
 * start of a run until the end or exception callback.
 */
package ru.garvovio.bc961debugger;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class MainActivity extends AppCompatActivity implements InterpreterOnExecutionEnd, InterpreterOnException {
    /**
     * This list is shared with cellAdapter. It only grows during a run, and clearState cuts it
     * back to one cell.
     */
    private List<CellItemData> cellsList;

    private CellAdapter cellAdapter;
    private RecyclerView cellView;
    private ActivityResultLauncher<Intent> filePickerLauncher;
    private EditText interpreterStdinField;
    private TextView interpreterStdout;
    /**
     * The UI thread fills this with whitespace-separated tokens, and the worker takes one token
     * per read.
     */
    private BlockingQueue<String> interpreterStdin;
    private Interpreter interpreter;
    private Thread currentInterpreterThread;
    private TextView hide_show_debugger_tools;
    private AppCompatRadioButton isExecutionPaused;
    private boolean isDebugUiHidden;

    /**
     * Index of the highlighted cell, equal to the memory pointer seen at the last refresh.
     */
    private int currentActiveCell;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        initialize_ui();
        isDebugUiHidden = false;

        interpreterStdin = new LinkedBlockingQueue<>();
        interpreter = new Interpreter();
        // The write is posted to the UI thread, which is required because it touches views. The
        // loop scrolls 10 pixels at a time until the view can't scroll down, so the newest output
        // stays in sight.
        interpreter.setWriteCallback((_interpreter, str) -> runOnUiThread(() -> {
            interpreterStdout.append(str);
            while(interpreterStdout.canScrollVertically(1)) {
                interpreterStdout.scrollBy(0, 10);
            }
        }));
        // Returns one token per call. When nothing is queued, it shows the paused state, enables
        // the input field and refreshes the cells, then polls every 200 ms. An interrupt during
        // sleep or take throws InterruptedException out of the read, which ends the run through
        // InterpreterThread.
        interpreter.setReadCallback(_interpreter -> {
            boolean isExecutionPausedNow = false;

            if(interpreterStdin.isEmpty()) {
                runOnUiThread(() -> {
                    isExecutionPaused.setChecked(true);
                    interpreterStdinField.setEnabled(true);
                    updateCellManager(_interpreter);
                });
                isExecutionPausedNow = true;
            }

            while(interpreterStdin.isEmpty()) {
                Thread.sleep(200);
            }

            String inputValue = interpreterStdin.take();
            // Only a read that had to wait undoes the paused UI; a read served from tokens already
            // queued leaves the UI alone.
            if(isExecutionPausedNow) {
                runOnUiThread(() -> {
                    isExecutionPaused.setChecked(false);
                    interpreterStdinField.setEnabled(false);
                });
            }
            return inputValue;
        });
        interpreter.setBreakpointCallback((_interpreter, line, linePos) -> {
            return true;
        });
        interpreter.setPausedCallback(_interpreter -> {
            // The refresh is posted to the UI thread because updateCellManager touches the adapter
            // and views.
            runOnUiThread(() -> updateCellManager(_interpreter));
        });
        // Reads the file that 'r' names the way handleSelectedFile reads a program. A file that
        // can't be opened ends the run as an interpreter error.
        interpreter.setReadFileImplementation((_interpreter, filePath) -> {
            try {
                return readProgram(new FileInputStream(filePath));
            } catch (FileNotFoundException e) {
                throw new Interpreter.RuntimeException(String.format("'r' instruction can't read file '%s'!", filePath));
            }
        });
    }

    /**
     * The strip starts with one cell at index 0 marked active, which is the same state clearState
     * restores.
     */
    private void initialize_ui() {
        cellView = findViewById(R.id.cells_list);
        cellView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        cellsList = new ArrayList<>();
        cellsList.add(new CellItemData(0));
        currentActiveCell = 0;
        cellsList.get(0).is_active = true;
        cellAdapter = new CellAdapter(getBaseContext(), cellsList);
        cellView.setAdapter(cellAdapter);

        interpreterStdinField = findViewById(R.id.input);
        interpreterStdinField.setOnEditorActionListener((_view, actionId, event) -> {
            // Enter or Done echoes the line and queues its tokens. For example, "3 14" queues "3"
            // and then "14", and two separate reads return them. Any other action returns false so
            // the field handles it normally.
            if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                String enteredText = _view.getText().toString();
                interpreterStdout.append(enteredText);
                interpreterStdout.append("\n");
                String[] tokens = enteredText.split("\\s+");
                interpreterStdin.addAll(Arrays.asList(tokens));
                _view.setText("");
                return true;
            }
            return false;
        });

        filePickerLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            // Only a successful pick that carries a result intent reaches handleSelectedFile; a
            // cancelled picker does nothing.
            if (result.getResultCode() == RESULT_OK) {
                Intent data = result.getData();
                if (data != null) {
                    Uri uri = data.getData();
                    handleSelectedFile(uri);
                }
            }
        });

        Button open_file_btn = findViewById(R.id.open_file);
        open_file_btn.setOnClickListener(view -> {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*"); // Accept any file type
            filePickerLauncher.launch(intent);
        });

        interpreterStdout = findViewById(R.id.output);
        interpreterStdout.setMovementMethod(new ScrollingMovementMethod());

        isExecutionPaused = findViewById(R.id.execution_stopped);

        Button restart_interpreter = findViewById(R.id.restart_interpreter);
        restart_interpreter.setOnClickListener(_view -> {
            // A worker blocked in sleep or take ends with InterruptedException, and
            // onInterpreterException then clears the state. A finished run has no live thread to
            // interrupt.
            if(currentInterpreterThread != null && currentInterpreterThread.isAlive()) {
                currentInterpreterThread.interrupt();
            }
        });

        Button pause_play = findViewById(R.id.pause_play);
        Button make_step = findViewById(R.id.make_step);
        pause_play.setOnClickListener(_view -> {
            // The step button can only be pressed while execution is paused, and the checkbox
            // follows the same state.
            if(interpreter.executionPaused()) {
                interpreter.continueExecution();

                isExecutionPaused.setChecked(false);
                make_step.setEnabled(false);
            } else {
                interpreter.pauseExecution();

                isExecutionPaused.setChecked(true);
                make_step.setEnabled(true);
            }
        });
        make_step.setOnClickListener(_view -> interpreter.flagToMakeStep());

        hide_show_debugger_tools = findViewById(R.id.hide_show_debugger_tools);
        hide_show_debugger_tools.setOnClickListener(_view -> {
            // Each press flips the flag, then slides the cell strip up and the tools right, or
            // slides both back in.
            isDebugUiHidden = !isDebugUiHidden;
            hideToUp(findViewById(R.id.cells_list_layout), isDebugUiHidden);
            hideToRight(findViewById(R.id.debug_tools), isDebugUiHidden);
        });

        TextView made_by = findViewById(R.id.made_by);
        made_by.setOnClickListener(view -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://developer.example/"))));

        LinearLayout root = findViewById(R.id.root);
        LayoutTransition layoutTransition = new LayoutTransition();
        root.setLayoutTransition(layoutTransition);
    }

    /**
     * The program text is read on the UI thread before the worker starts. The file button is
     * disabled and clearState runs before start, so the new run begins with empty stdin and a
     * one-cell strip.
     */
    private void handleSelectedFile(Uri fileUri) {
        if (fileUri != null) {
            InputStream inputStream = null;
            try {
                inputStream = getContentResolver().openInputStream(fileUri);
            } catch (FileNotFoundException e) {
                // A document that can't be opened runs nothing.
                e.printStackTrace();
                return;
            }

            String programString = readProgram(inputStream);

            Button open_file = findViewById(R.id.open_file);
            open_file.setEnabled(false);

            clearState();

            InterpreterThread interpreterThread = new InterpreterThread(interpreter, programString, this, this);
            // currentInterpreterThread is the thread that executes InterpreterThread.run, so
            // interrupting it reaches the interpreter's sleeps and takes.
            currentInterpreterThread = new Thread(interpreterThread);
            currentInterpreterThread.start();
        }
    }

    /**
     * Reads the whole stream as text, line by line.
     */
    private static String readProgram(InputStream inputStream) {
        // Uses the platform default charset. readLine strips each line ending and the loop adds
        // back '\n', so "a\r\nb" becomes "a\nb\n". An IOException partway through returns the text
        // read before it.
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder programBuilder = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                programBuilder.append(line).append('\n');
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return programBuilder.toString();
    }

    /**
     * Must run on the UI thread. With five cells, subList(1, 5).clear() drops indexes 1 to 4 and
     * notifyItemRangeRemoved(1, 4) reports them; with one cell, both cover nothing. Cell 0 is
     * re-marked active because the previously active cell may have been removed.
     */
    private void clearState() {
        interpreterStdout.setText("");
        interpreterStdin.clear();

        interpreter.clearState();

        int cellsSize = cellsList.size();
        cellsList.subList(1, cellsSize).clear();
        cellAdapter.notifyItemRangeRemoved(1, cellsSize - 1);
        currentActiveCell = 0;

        cellsList.get(0).cell_value = 0;
        cellsList.get(currentActiveCell).is_active = true;
        cellAdapter.notifyItemChanged(0);
    }

    /**
     * Grows the list up to the memory size without ever shrinking it, copies every value, then
     * moves the highlight. For example, with 3 cells, 5 memory slots and the pointer moving from 1
     * to 4: two cells are appended and reported as inserted at 3, all five are rebound, cell 4 is
     * marked active and cell 1 inactive, and the strip scrolls to 4.
     */
    private void updateCellManager(Interpreter interpreter) {
        if(interpreter.getMemory().size() > cellsList.size()) {
            int size = cellsList.size();
            int new_size = interpreter.getMemory().size();
            int adder = new_size - size;
            for (int i = 0; i < adder; i++) {
                cellsList.add(new CellItemData(0));
            }
            cellAdapter.notifyItemRangeInserted(size, adder);
        }
        // Reads memory at each index of cellsList, so memory must be at least as long as the list
        // here.
        for(int i = 0; i < cellsList.size(); i++) {
            cellsList.get(i).cell_value = interpreter.getMemory().get(i);
        }
        cellAdapter.notifyItemRangeChanged(0, cellsList.size());

        // The new cell is marked before the old one is unmarked, so without this check an
        // unchanged pointer would clear its own highlight.
        if(interpreter.getMemoryPtr() != currentActiveCell) {
            int newActiveCell = interpreter.getMemoryPtr();
            cellsList.get(interpreter.getMemoryPtr()).is_active = true;
            cellsList.get(currentActiveCell).is_active = false;

            cellAdapter.notifyItemChanged(newActiveCell);
            cellAdapter.notifyItemChanged(currentActiveCell);

            currentActiveCell = newActiveCell;
            cellView.scrollToPosition(currentActiveCell);
        }
    }

    /**
     * The worker holds this activity through its callbacks, so a run still going, even one waiting
     * for input, is stopped with it.
     */
    @Override
    protected void onDestroy() {
        if (currentInterpreterThread != null) {
            currentInterpreterThread.interrupt();
        }
        super.onDestroy();
    }

    @Override
    public void onInterpreterException(Interpreter _interpreter, Exception exception) {
        // The worker calls this method, so all the work is posted to the UI thread.
        runOnUiThread(() -> {
            updateCellManager(_interpreter);

            // An InterruptedException, for example from the restart button, resets the display
            // silently. Any other exception is shown with its class and message. Because the class
            // is compared exactly, a subclass of InterruptedException is shown as an error.
            if(exception.getClass() != InterruptedException.class) {
                interpreterStdout.append(String.format("\n\nEXCEPTION:\n%s: %s", exception.getClass(), exception.getMessage()));
                while(interpreterStdout.canScrollVertically(1)) {
                    interpreterStdout.scrollBy(0, 10);
                }
            } else {
                clearState();
            }
            // Clears any pause left from the run, together with the checkbox and step button, and
            // re-enables the file button, the same as a normal end.
            _interpreter.continueExecution();
            isExecutionPaused.setChecked(false);
            Button make_step = findViewById(R.id.make_step);
            make_step.setEnabled(false);

            Button open_file = findViewById(R.id.open_file);
            open_file.setEnabled(true);
        });
    }

    @Override
    public void onInterpreterExecutionEnded(Interpreter _interpreter) {
        // A program that stops through ExitException also ends here. The cells are refreshed one
        // last time before the end marker is added.
        runOnUiThread(() -> {
            updateCellManager(_interpreter);
            interpreterStdout.append("\n\n--- END OF PROGRAM ---");

            while(interpreterStdout.canScrollVertically(1)) {
                interpreterStdout.scrollBy(0, 10);
            }

            Button open_file = findViewById(R.id.open_file);
            open_file.setEnabled(true);

            _interpreter.continueExecution();
            isExecutionPaused.setChecked(false);
            Button make_step = findViewById(R.id.make_step);
            make_step.setEnabled(false);
        });
    }

    /**
     * Slides the view by its own height: hiding runs from 0 to minus the height and then sets
     * GONE, and showing runs the reverse. Setting VISIBLE first lets a GONE view be shown. The
     * toggle is disabled while the slide runs so a press can't start an opposite one, and its
     * label flips at the start.
     */
    public void hideToUp(View view, boolean hide) {
        ObjectAnimator animator;
        view.setVisibility(View.VISIBLE);
        if (hide) {
            animator = ObjectAnimator.ofFloat(view, "translationY",0, -view.getHeight());
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    hide_show_debugger_tools.setText(R.string.show_debugger_tools);
                    hide_show_debugger_tools.setEnabled(false);
                }

                @Override
                public void onAnimationEnd(Animator animation){
                    hide_show_debugger_tools.setEnabled(true);
                    view.setVisibility(View.GONE);
                }
            });
        } else {
            animator = ObjectAnimator.ofFloat(view,  "translationY", -view.getHeight(), 0);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation){
                    super.onAnimationStart(animation);
                    hide_show_debugger_tools.setText(R.string.hide_debugger_tools);
                    hide_show_debugger_tools.setEnabled(false);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    hide_show_debugger_tools.setEnabled(true);
                }
            });
        }
        animator.start();
    }

    /**
     * Works the same way sideways by the view's width, but leaves the toggle alone because
     * hideToUp already handles it.
     */
    public void hideToRight(View view, boolean hide) {
        ObjectAnimator animator;
        view.setVisibility(View.VISIBLE);
        if (hide) {
            animator = ObjectAnimator.ofFloat(view, "translationX", 0, view.getWidth());
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation){
                    super.onAnimationEnd(animation);
                    view.setVisibility(View.GONE);
                }
            });
        } else {
            animator = ObjectAnimator.ofFloat(view, "translationX", view.getWidth(), 0);
        }
        animator.start();
    }
}

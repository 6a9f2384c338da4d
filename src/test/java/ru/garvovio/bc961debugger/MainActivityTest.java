/*
 * Drives MainActivity under Robolectric through its views, covering file picking, typed input,
 * stepping, restart and the collapsible debugger panel. A run is started by clicking Select file
 * and answering the ACTION_OPEN_DOCUMENT request with a prepared Intent. The tests then poll the
 * output TextView and the cells RecyclerView, sleeping and idling the main looper between checks,
 * because a run's results reach the UI later rather than during the click. Each test gets a new
 * activity and temporary folder, so no state crosses tests.
 */
package ru.garvovio.bc961debugger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The activity is created through setup(), so every test starts from a resumed, freshly laid
     * out screen.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    private File file(String text) throws Exception {
        File file = folder.newFile();
        // getBytes uses the platform default charset; the programs here are plain ASCII.
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    /** Presses Select file and answers the picker with the result. */
    private void pick(int resultCode, Intent data) {
        activity.findViewById(R.id.open_file).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // Feeding the captured intent back through receiveResult makes the activity handle it as
        // though the picker had returned.
        shadowOf(activity).receiveResult(picker, resultCode, data);
    }

    /** Picks a file holding the program. */
    private void open(String program) throws Exception {
        pick(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file(program))));
    }

    /** Idles the main looper until the condition holds, for 10 s at most. */
    private void waitUntil(BooleanSupplier condition) throws Exception {
        // Each pass checks the condition, fails after 10 s with the current output for diagnosis,
        // runs pending main-looper tasks, then sleeps 20 ms.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out, output: " + text(R.id.output));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits until the output shows the text, and returns the whole output. */
    private String waitFor(String text) throws Exception {
        waitUntil(() -> text(R.id.output).contains(text));
        return text(R.id.output);
    }

    /** Types a line into the input field and presses Done. */
    private void type(String line) {
        EditText input = activity.findViewById(R.id.input);
        input.setText(line);
        // Fires the field's editor-action handling just as pressing Done on the keyboard would.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    private TextView cellView(int position) {
        RecyclerView cells = activity.findViewById(R.id.cells_list);
        // findViewHolderForAdapterPosition returns null for a position that is not bound, and this
        // line then throws.
        return cells.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.cell);
    }

    private String cell(int position) {
        return cellView(position).getText().toString();
    }

    /** The fill colour of the cell's background: cell_active's or cell_inactive's. */
    private int background(int position) {
        // Assumes the cell background is a GradientDrawable with a single solid colour.
        return ((GradientDrawable) cellView(position).getBackground()).getColor().getDefaultColor();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startShowsOneHighlightedCellAndIdleControls() {
        RecyclerView cells = activity.findViewById(R.id.cells_list);
        assertEquals(1, cells.getAdapter().getItemCount());
        assertEquals("0", cell(0));
        // The lone starting cell uses second_blue, the same colour the cells test expects for the
        // pointed-to cell.
        assertEquals(activity.getColor(R.color.second_blue), background(0));
        assertFalse(activity.findViewById(R.id.input).isEnabled());
        assertFalse(activity.findViewById(R.id.make_step).isEnabled());
        assertTrue(activity.findViewById(R.id.open_file).isEnabled());
        assertFalse(((AppCompatRadioButton) activity.findViewById(R.id.execution_stopped)).isChecked());
        assertEquals(activity.getString(R.string.hide_debugger_tools), text(R.id.hide_show_debugger_tools));
    }

    @Test
    public void selectFileRunsTheProgram() throws Exception {
        open("ccc n");
        assertFalse(activity.findViewById(R.id.open_file).isEnabled());
        // The output is the program's own text, a blank line, then the end marker.
        assertEquals("3\n\n--- END OF PROGRAM ---", waitFor("--- END OF PROGRAM ---"));
        assertEquals("3", cell(0));
        // Select file is disabled while the program runs and enabled again once it ends.
        assertTrue(activity.findViewById(R.id.open_file).isEnabled());
    }

    @Test
    public void includedFileRunsOnTheSameCells() throws Exception {
        open("c r n");
        waitFor("File name: ");
        type(file("cc").getPath());
        // The expected 3 relies on the included program continuing on the cell the outer program
        // already changed, not on fresh memory.
        assertTrue(waitFor("--- END OF PROGRAM ---").endsWith("\n3\n\n--- END OF PROGRAM ---"));

        open("r");
        waitFor("File name: ");
        type(folder.getRoot() + "/missing");
        // A missing include surfaces as the exception text, with the full class name and the path
        // as typed.
        assertTrue(waitFor("EXCEPTION:").contains("Interpreter$RuntimeException: 'r' instruction can't read file '" + folder.getRoot() + "/missing'!"));
        assertTrue(activity.findViewById(R.id.open_file).isEnabled());
    }

    @Test
    public void secondRunReportsItsOwnLines() throws Exception {
        open("c\nn");
        waitFor("--- END OF PROGRAM ---");
        open("S");
        // Position 1:1 shows line and column counting restart for the second program instead of
        // continuing from the two-line first run.
        assertTrue(waitFor("EXCEPTION:").contains("Invalid syntax on 1:1: 'S' opcode can't be used without argument!"));
    }

    @Test
    public void cancelledOrUnreadablePickRunsNothing() throws Exception {
        // A cancelled pick carries no data, and the test expects no output and Select file still
        // enabled.
        pick(Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.findViewById(R.id.open_file).isEnabled());
        assertEquals("", text(R.id.output));

        // A URI to a file that does not exist must also leave output empty and the button enabled.
        pick(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(folder.getRoot(), "missing"))));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.findViewById(R.id.open_file).isEnabled());
        assertEquals("", text(R.id.output));
    }

    @Test
    public void inputFeedsOneReadPerWord() throws Exception {
        open("e n e n");
        // The input field becomes enabled only when the program waits to read, and the
        // execution_stopped radio is checked during that wait.
        waitUntil(() -> activity.findViewById(R.id.input).isEnabled());
        assertTrue(((AppCompatRadioButton) activity.findViewById(R.id.execution_stopped)).isChecked());
        type("3 14");
        // The typed line is echoed first; then each of the two reads takes one word, printing 3
        // and 14 together.
        assertEquals("3 14\n314\n\n--- END OF PROGRAM ---", waitFor("--- END OF PROGRAM ---"));
        assertFalse(activity.findViewById(R.id.input).isEnabled());
        assertFalse(((AppCompatRadioButton) activity.findViewById(R.id.execution_stopped)).isChecked());
    }

    @Test
    public void cellsGrowAndHighlightThePointer() throws Exception {
        open("cc K c");
        waitFor("--- END OF PROGRAM ---");
        RecyclerView cells = activity.findViewById(R.id.cells_list);
        assertEquals(2, cells.getAdapter().getItemCount());
        assertEquals("2", cell(0));
        assertEquals("3", cell(1));
        assertEquals(activity.getColor(R.color.main_blue), background(0));
        assertEquals(activity.getColor(R.color.second_blue), background(1));
    }

    @Test
    public void pausedRunMakesOneStepAtATimeUntilPlay() throws Exception {
        // Pausing before a program is opened makes the run start paused, and make_step is enabled
        // only while paused.
        activity.findViewById(R.id.pause_play).performClick();
        assertTrue(activity.findViewById(R.id.make_step).isEnabled());
        open("cncn");
        activity.findViewById(R.id.make_step).performClick();
        // The first step changes the cell but writes nothing yet.
        waitUntil(() -> cell(0).equals("1"));
        assertEquals("", text(R.id.output));
        activity.findViewById(R.id.make_step).performClick();
        waitFor("1");
        // The sleep and extra idle confirm that no further step runs unless make_step is clicked
        // again.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", text(R.id.output));
        // Play resumes the free run and disables make_step.
        activity.findViewById(R.id.pause_play).performClick();
        assertFalse(activity.findViewById(R.id.make_step).isEnabled());
        assertEquals("12\n\n--- END OF PROGRAM ---", waitFor("--- END OF PROGRAM ---"));
    }

    @Test
    public void restartStopsALoopAndAnInputWait() throws Exception {
        // One program loops and the other waits for input; restart must stop both and return to an
        // empty output and a single zero cell.
        for (String program : new String[] {"cKn 6c1", "cKn e"}) {
            open(program);
            waitFor("1");
            activity.findViewById(R.id.restart_interpreter).performClick();
            waitUntil(() -> activity.findViewById(R.id.open_file).isEnabled());
            assertEquals("", text(R.id.output));
            assertEquals(1, ((RecyclerView) activity.findViewById(R.id.cells_list)).getAdapter().getItemCount());
            assertEquals("0", cell(0));
        }
    }

    @Test
    public void rejectedProgramShowsTheException() throws Exception {
        open("c\n 6");
        // The rejected program's output is two newlines, then the header, the exception class and
        // its message.
        assertEquals("\n\nEXCEPTION:\nclass ru.garvovio.bc961debugger.Interpreter$LoopInvalidException: "
                + "loop_invalid: Loop start on position 2:1 is not having closing '1'!", waitFor("EXCEPTION:"));
        assertTrue(activity.findViewById(R.id.open_file).isEnabled());
    }

    @Test
    public void hideShowSlidesTheDebuggerToolsAwayAndBack() {
        TextView toggle = activity.findViewById(R.id.hide_show_debugger_tools);
        toggle.performClick();
        // Idling the looper for 2 s lets the slide animation finish before visibility is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, activity.findViewById(R.id.cells_list_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.debug_tools).getVisibility());
        assertEquals(activity.getString(R.string.show_debugger_tools), toggle.getText().toString());
        // The toggle must be enabled again once the animation has finished.
        assertTrue(toggle.isEnabled());

        toggle.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cells_list_layout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.debug_tools).getVisibility());
        assertEquals(activity.getString(R.string.hide_debugger_tools), toggle.getText().toString());
    }

    @Test
    public void madeByOpensTheLink() {
        // The label's click is expected to start an ACTION_VIEW intent with a fixed address.
        activity.findViewById(R.id.made_by).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://developer.example/", intent.getDataString());
    }
}

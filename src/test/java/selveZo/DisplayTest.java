/*
 * Exercises the configuration window end to end through Swing, then drives its model classes
 * directly. Each test writes matrix files into a temporary folder, appends definition rows through
 * the Add button, edits table cells, and presses Run to open the simulation window, whose property
 * table, graph viewer and menus are then checked. press clicks a button inside invokeAndWait while
 * a watcher thread answers file choosers with given files and collects message dialogs as "title:
 * message", so tests read errors from its return value. MXFile loaders and Agent.ideaDistribution
 * are also called directly. The exit test runs this class's main in a child JVM, because exiting
 * would also end the test runner.
 */
package selveZo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import edu.uci.ics.jung.algorithms.layout.CircleLayout;
import edu.uci.ics.jung.algorithms.layout.LayoutDecorator;
import edu.uci.ics.jung.visualization.VisualizationViewer;
import edu.uci.ics.jung.visualization.control.DefaultModalGraphMouse;
import edu.uci.ics.jung.visualization.control.ModalGraphMouse;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractButton;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import jxl.Workbook;
import jxl.write.Number;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the configuration and simulation windows as a user does: buttons are pressed on the
 * event thread, and a watcher answers the file choosers and error dialogs that open meanwhile.
 */
public class DisplayTest
{
	/**
	 * Six agents in which row i has a 1 in columns i-1 and i+1, forming the path 0-1-2-3-4-5 with
	 * 10 nonzero entries; the graph test expects 10 edges counted but 5 drawn when the row is
	 * Undirected.
	 */
	private static final String CHAIN = "0\t1\t0\t0\t0\t0\n1\t0\t1\t0\t0\t0\n0\t1\t0\t1\t0\t0\n0\t0\t1\t0\t1\t0\n0\t0\t0\t1\t0\t1\n0\t0\t0\t0\t1\t0\n";
	// Agents 1, 2 and 3 each point at agent 0, the one that decides.
	private static final String STAR = "0\t0\t0\t0\n1\t0\t0\t0\n1\t0\t0\t0\n1\t0\t0\t0\n";

	/**
	 * The rule gives each test a fresh root and deletes it afterwards; main calls create() itself
	 * because no runner applies the rule there.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The configuration window under test, built anew for each test.
	 */
	private Display d;
	/**
	 * The definitions table, looked up once because the same table stays in the window for the
	 * whole test.
	 */
	private JTable table;
	/**
	 * Folder handed to Run's chooser when a test wants an output log; tests that cancel the
	 * chooser run with no output.
	 */
	private File out;

	@Before
	public void open() throws Exception
	{
		// The window is built on the event thread, and invokeAndWait guarantees d is assigned
		// before find reads it.
		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
				d = new Display();
			}
		});
		table = find(d, JTable.class, null);
		out = tmp.newFolder("out");
	}

	@After
	public void close() throws Exception
	{
		// Disposing every window, including the simulation frame and any leftover dialog, stops a
		// later test's simWindow or watcher from finding them.
		for (Window w : Window.getWindows())
			w.dispose();
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	static <T extends Component> T find(Component c, Class<T> k, String text)
	{
		// Matches by type and, when text is given, only buttons or menu items whose text equals
		// it; a non-null text never matches any other component.
		if (k.isInstance(c) && (text == null || (c instanceof AbstractButton && text.equals(((AbstractButton)c).getText()))))
			return k.cast(c);
		// A JMenu keeps its items in its popup rather than in its component list, so
		// getMenuComponents is needed to reach them; the search is depth-first and returns the
		// first match in pre-order.
		Component[] kids = c instanceof JMenu ? ((JMenu)c).getMenuComponents() : c instanceof Container ? ((Container)c).getComponents() : new Component[0];
		for (Component x : kids)
		{
			T t = find(x, k, text);
			if (t != null) return t;
		}
		return null;
	}

	/**
	 * Clicks b on the event thread. Every file chooser that opens meanwhile gets the given files
	 * (none = cancel); every message dialog is closed and returned as "title: message".
	 */
	static List<String> press(final AbstractButton b, final File... answer) throws Exception
	{
		// Written by the watcher and read only after join, which makes its additions visible to
		// this thread.
		final List<String> said = new ArrayList<String>();
		final AtomicBoolean done = new AtomicBoolean();
		Thread watcher = new Thread()
		{
			public void run()
			{
				while (!done.get())
				{
					// Polling is needed because doClick blocks the event thread inside each modal
					// dialog's own event loop; the watcher's invokeAndWait runs in that nested
					// loop. Disposed dialogs still appear in getWindows, hence the isShowing
					// check.
					for (final Window w : Window.getWindows())
					{
						if (!(w instanceof JDialog) || !w.isShowing()) continue;
						try
						{
							SwingUtilities.invokeAndWait(new Runnable()
							{
								public void run()
								{
									JFileChooser fc = find(w, JFileChooser.class, null);
									JOptionPane op = find(w, JOptionPane.class, null);
									// Given files, the chooser approves all of them at once, so a
									// multi-select Add gets one row per file; given none, it is
									// cancelled. A dialog holding neither a chooser nor an option
									// pane is left open.
									if (fc != null && answer.length > 0)
									{
										fc.setSelectedFiles(answer);
										fc.approveSelection();
									}
									else if (fc != null)
										fc.cancelSelection();
									else if (op != null)
									{
										said.add(((JDialog)w).getTitle() + ": " + op.getMessage());
										w.dispose();
									}
								}
							});
						}
						catch (Exception e)
						{
							// The wrapped exception ends the watcher thread; join in press still
							// returns.
							throw new RuntimeException(e);
						}
					}
					try
					{
						Thread.sleep(50);
					}
					catch (InterruptedException e)
					{
						return;
					}
				}
			}
		};
		watcher.start();
		try
		{
			// The click runs synchronously, so when press returns the action and every dialog it
			// opened have finished.
			SwingUtilities.invokeAndWait(new Runnable()
			{
				public void run()
				{
					b.doClick();
				}
			});
		}
		finally
		{
			// Runs even if the click throws; join waits for the last poll, so no dialog is
			// answered after press has returned.
			done.set(true);
			watcher.join();
		}
		return said;
	}

	/**
	 * Searches only the configuration window; buttons of the simulation window are pressed through
	 * sim.
	 */
	List<String> press(String button, File... answer) throws Exception
	{
		return press(find(d, JButton.class, button), answer);
	}

	static JFrame simWindow()
	{
		// Returns the first showing frame that is not the configuration window, or null once the
		// simulation window has closed.
		for (Window w : Window.getWindows())
			if (w.isShowing() && w instanceof JFrame && !(w instanceof Display)) return (JFrame)w;
		return null;
	}

	static List<String> sim(String item) throws Exception
	{
		// No answers are passed, so any file chooser opened by a simulation button is cancelled.
		return press(find(simWindow(), AbstractButton.class, item));
	}

	static String value(String key)
	{
		// Reads the simulation window's key/value table, key in column 0 and text in column 1;
		// returns null when the key is absent.
		JTable t = find(simWindow(), JTable.class, null);
		for (int i = 0;i < t.getRowCount();i++)
			if (t.getValueAt(i, 0).equals(key)) return (String)t.getValueAt(i, 1);
		return null;
	}

	@SuppressWarnings("unchecked")
	static VisualizationViewer<Integer, String> viewer()
	{
		return find(simWindow(), VisualizationViewer.class, null);
	}

	static String label(int agent)
	{
		// Gives the text the viewer draws for an agent, such as "0-Seed-Believes A" for an A seed
		// that holds A.
		return viewer().getRenderContext().getVertexLabelTransformer().transform(agent);
	}

	File write(String name, String text) throws Exception
	{
		File f = new File(tmp.getRoot(), name);
		// Overwrites an existing file, which decideOnce relies on when it rewrites star.txt for
		// each call.
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	File xls(String name, double[][] m) throws Exception
	{
		File f = new File(tmp.getRoot(), name);
		WritableWorkbook wb = Workbook.createWorkbook(f);
		WritableSheet s = wb.createSheet("mx", 0);
		for (int r = 0;r < m.length;r++)
			for (int c = 0;c < m[r].length;c++)
				s.addCell(new Number(c, r, m[r][c]));
		// The workbook is written and closed before the loader reads the file.
		wb.write();
		wb.close();
		return f;
	}

	/** Adds a row for the matrix through the Add button, then sets the given column/value pairs. */
	void define(File matrix, Object... cells) throws Exception
	{
		// The watcher answers Add's chooser with this one file, appending one row; cells must come
		// in (Integer column, value) pairs, so define(a, 3, "0", 4, "5") sets column 3 to "0" and
		// column 4 to "5".
		press("Add", matrix);
		int row = table.getRowCount() - 1;
		for (int i = 0;i < cells.length;i += 2)
			table.setValueAt(cells[i + 1], row, (Integer)cells[i]);
	}

	/** Runs the only row without output, takes one step and returns agent 0's label. */
	String decideOnce(Object... cells) throws Exception
	{
		// Run with the output chooser cancelled must raise no error dialog; Clear afterwards keeps
		// the table empty, so the next call again defines the only row.
		define(write("star.txt", STAR), cells);
		assertEquals(new ArrayList<String>(), press("Run"));
		sim("Next Time");
		String l = label(0);
		sim("Back to Configuration Window");
		press("Clear");
		return l;
	}

	Display.MXFile mx(String type, File f)
	{
		// MXFile is an inner class of Display, so it needs the window instance.
		Display.MXFile m = d.new MXFile(f.getAbsolutePath());
		m.setConfig("Input Type", type);
		m.setConfig("Matrix Type", "Directed");
		return m;
	}

	/**
	 * Returns the loader's exception message, or null when loading succeeds.
	 */
	String loadError(String type, File f)
	{
		try
		{
			mx(type, f).loadMXAgents();
			return null;
		}
		catch (Exception e)
		{
			return e.getMessage();
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// Job 1
	@Test
	public void startShowsTheDefinitionsTableAndButtons()
	{
		assertTrue(d.isShowing());
		// Column 0 holds the file path and columns 1 to 13 the settings; column 1 uses a combo box
		// editor and column 12 a checkbox editor.
		assertEquals(14, table.getColumnCount());
		assertTrue(((DefaultCellEditor)table.getColumnModel().getColumn(1).getCellEditor()).getComponent() instanceof JComboBox);
		assertTrue(((DefaultCellEditor)table.getColumnModel().getColumn(12).getCellEditor()).getComponent() instanceof JCheckBox);
		for (String b : new String[]{"Load", "Add", "Remove", "Clear", "Save", "Run"})
			assertTrue(b, find(d, JButton.class, b).isShowing());
	}

	// Job 2
	@Test
	public void addMakesOneDefaultRowPerChosenFile() throws Exception
	{
		File a = write("a.txt", CHAIN), b = write("b.txt", CHAIN);
		press("Add", a, b);
		assertEquals(2, table.getRowCount());
		assertEquals(b.getAbsolutePath(), table.getValueAt(1, 0));
		// Default settings of a fresh row, compared column by column from column 1 to 13.
		assertEquals(Arrays.asList("Delimited MX", "Directed", "", "", "", "Multiplier (2x)", "Follow the Crowd", false, true, true, true, false, "Fruchterman-Reingold"),
			((DefaultTableModel)table.getModel()).getDataVector().get(1).subList(1, 14));
		// A cancelled chooser adds no row.
		press("Add");
		assertEquals(2, table.getRowCount());
	}

	// Job 3
	@Test
	public void editorsSetComboCheckAndTextValues() throws Exception
	{
		define(write("a.txt", CHAIN));
		// The path column is read-only.
		assertFalse(table.isCellEditable(0, 0));
		// Starting an edit on another cell commits the one in progress, so the combo and checkbox
		// values are stored when the next editCellAt runs; only the last text edit needs
		// stopCellEditing.
		table.editCellAt(0, 1);
		((JComboBox<?>)table.getEditorComponent()).setSelectedItem("Jacob's Ladder 12");
		table.editCellAt(0, 8);
		((JCheckBox)table.getEditorComponent()).doClick();
		table.editCellAt(0, 3);
		((JTextField)table.getEditorComponent()).setText("1;2");
		table.getCellEditor().stopCellEditing();
		assertEquals("Jacob's Ladder 12", table.getValueAt(0, 1));
		assertEquals(Boolean.TRUE, table.getValueAt(0, 8));
		assertEquals("1;2", table.getValueAt(0, 3));
	}

	// Job 4
	@Test
	public void removeDeletesTheSelectedRows() throws Exception
	{
		File a = write("a.txt", CHAIN), b = write("b.txt", CHAIN), c = write("c.txt", CHAIN);
		press("Add", a, b, c);
		// Rows 0 and 2 are selected, so only b from row 1 should remain.
		table.setRowSelectionInterval(0, 0);
		table.addRowSelectionInterval(2, 2);
		press("Remove");
		assertEquals(1, table.getRowCount());
		assertEquals(b.getAbsolutePath(), table.getValueAt(0, 0));
	}

	// Job 5
	@Test
	public void clearEmptiesTheTable() throws Exception
	{
		press("Add", write("a.txt", CHAIN), write("b.txt", CHAIN));
		press("Clear");
		assertEquals(0, table.getRowCount());
	}

	// Jobs 6 and 7
	@Test
	public void saveWritesDefinitionsThatLoadReadsBack() throws Exception
	{
		File m = write("a.txt", CHAIN), defs = new File(tmp.getRoot(), "defs.txt");
		// Column 3 holds Seed List A, 4 Seed List B, 5 Leader List, 7 the decision model and 13
		// the Vis Key.
		define(m, 3, "0", 4, "5", 5, "all", 7, "50-20 Rule", 13, "Circle");
		press("Save", defs);
		String line = new String(Files.readAllBytes(defs.toPath()), "UTF-8");
		// Definitions are saved as key=value text, one newline-terminated line per row.
		assertTrue(line, line.endsWith("\n") && line.contains("Matrix File=" + m.getAbsolutePath()) && line.contains("Vis Key=Circle") && line.contains("Leader List=all"));
		List<?> saved = ((DefaultTableModel)table.getModel()).getDataVector().get(0);
		press("Clear");
		// Loading must raise no dialog and restore the row exactly, booleans included.
		assertEquals(new ArrayList<String>(), press("Load", defs));
		assertEquals(saved, ((DefaultTableModel)table.getModel()).getDataVector().get(0));

		File bad = write("bad.txt", line + "Matrix File\n");
		assertEquals(Arrays.asList("Load Definitions Error: Invalid Configuration line 2."), press("Load", bad));
	}

	// Job 8
	@Test
	public void runChecksRowsAndOpensTheFirstDefinition() throws Exception
	{
		// Run on an empty table reports an error instead of opening the simulation window.
		assertEquals(Arrays.asList("Run Simulations Error: You must specify at least one input file to run."), press("Run"));
		File a = write("a.txt", CHAIN), b = write("b.txt", STAR);
		define(a, 3, "0", 4, "5");
		define(b, 3, "1", 4, "2");
		// With two valid rows, the configuration window hides and the simulation window shows the
		// first row's definition.
		assertEquals(new ArrayList<String>(), press("Run"));
		assertFalse(d.isVisible());
		assertEquals(a.getAbsolutePath(), value("Matrix File"));
	}

	@Test
	public void runReportsEachInvalidList() throws Exception
	{
		File a = write("a.txt", CHAIN);
		String p = a.getAbsolutePath();
		// Each case holds Seed List A, Seed List B, Leader List and the expected message start;
		// "0;1" with "2;1" seeds agent 1 with both ideas, and a few cases check only the text
		// before the path.
		Object[][] cases = {
			{"", "5", "", "Invalid Seed List for Idea A (" + p + ")"},
			{";", "5", "", "You must specify a Seed List for Idea A for " + p},
			{"0;-1", "5", "", "Invalid Seed List for Idea A"},
			{"0;1", "2;1", "", "Invalid Seed List for Idea B (" + p + ")"},
			{"0", ";", "", "You must specify a Seed List for Idea B for " + p},
			{"0", "5", "1;-2", "Invalid Leader List (" + p + ")"},
			{"0", "5", "Everyone", "Invalid Leader List"},
		};
		for (Object[] c : cases)
		{
			define(a, 3, c[0], 4, c[1], 5, c[2]);
			List<String> said = press("Run");
			assertEquals(1, said.size());
			assertTrue(said.get(0), said.get(0).startsWith("Run Simulations Error: " + c[3]));
			// After an error the configuration window stays visible, and Clear resets the table
			// for the next case.
			assertTrue(d.isVisible());
			press("Clear");
		}
	}

	// Job 9
	@Test
	public void delimitedMatrixLoadsRowsAsOutgoingEdges() throws Exception
	{
		// Row i, column j gives edge i->j, so 0->1 has strength 2.5 and 1->2 has 1: two edges
		// whose strengths sum to 3.5.
		Display.MXFile m = mx("Delimited MX", write("m.txt", "0\t2.5\t0\n0\t0\t1\n0\t0\t0\n"));
		ArrayList<Display.Agent> A = m.loadMXAgents();
		assertEquals(3, A.size());
		assertEquals(2.5, A.get(0).getEdge(1), 0);
		assertFalse(A.get(1).hasEdge(0));
		assertEquals(2, m.getECnt());
		assertEquals(3.5, m.getStr(), 0);
	}

	// Job 10
	@Test
	public void excelMatrixLoadsLikeTheDelimitedOne() throws Exception
	{
		// The same three-agent matrix is written as a spreadsheet and as text, and both loads must
		// agree edge by edge.
		double[][] m = {{0, 1, 0}, {0, 0, 2}, {0, 0, 0}};
		ArrayList<Display.Agent> x = mx("MS Excel MX", xls("m.xls", m)).loadMXAgents();
		ArrayList<Display.Agent> t = mx("Delimited MX", write("m.txt", "0\t1\t0\n0\t0\t2\n0\t0\t0\n")).loadMXAgents();
		assertEquals(3, x.size());
		for (int i = 0;i < 3;i++)
			for (int j = 0;j < 3;j++)
			{
				assertEquals(t.get(i).hasEdge(j), x.get(i).hasEdge(j));
				assertEquals(t.get(i).getEdge(j), x.get(i).getEdge(j), 0);
			}
	}

	// Job 11
	@Test
	public void linkPairsLoadWithDefaultStrength() throws Exception
	{
		// The optional third column gives the strength; without it an edge gets 1.0, as for 0->1
		// here.
		ArrayList<Display.Agent> A = mx("Delimited Link Pairs", write("p.txt", "0\t1\n1\t2\t3.5\n2\t0\n")).loadMXAgents();
		assertEquals(3, A.size());
		assertEquals(1.0, A.get(0).getEdge(1), 0);
		assertEquals(3.5, A.get(1).getEdge(2), 0);
		assertFalse(A.get(1).hasEdge(0));
	}

	// Job 12
	@Test
	public void jacobsLadderShiftsIdsToZeroBased() throws Exception
	{
		// Node ids start at 1 in this XML, so node 1 becomes agent 0 and its relation to node 2
		// becomes edge 0->1.
		File f = write("j.xml", "<JL12><MATRIX><NODE id=\"1\" label=\"Ann\"><RELATION id=\"2\" strength=\"2\"/></NODE><NODE id=\"2\" label=\"Bob\"/></MATRIX></JL12>");
		ArrayList<Display.Agent> A = mx("Jacob's Ladder 12", f).loadMXAgents();
		assertEquals(2, A.size());
		assertEquals("Ann", A.get(0).getAttribute("Label"));
		assertEquals(2.0, A.get(0).getEdge(1), 0);
		assertFalse(A.get(1).hasEdge(0));
	}

	@Test
	public void loadersReportBadInput() throws Exception
	{
		assertEquals("Invalid Row (2) : Size (2) must be the same size as the previous rows (3).", loadError("Delimited MX", write("a", "0\t1\t0\n0\t1\n")));
		assertEquals("Invalid value row 1 column 2.", loadError("Delimited MX", write("b", "0\tx\n0\t0\n")));
		assertTrue(loadError("Delimited Link Pairs", write("c", "0\t1\n1\n")).startsWith("Invalid Row (2) : Must be ID1(tab)ID2"));
		// Node 1 appears only as a target and has no outgoing pair, which the loader rejects.
		assertEquals("Invalid Matrix - No Edges defined for node 1", loadError("Delimited Link Pairs", write("d", "0\t1\n2\t0\n")));
		assertEquals("Invalid Input XML - Must start with <JL12> tag.", loadError("Jacob's Ladder 12", write("e", "<JL11/>")));
		assertEquals("Invalid Matrix - No Edges defined for node 0", loadError("Jacob's Ladder 12", write("f", "<JL12><MATRIX><NODE id=\"2\"/></MATRIX></JL12>")));
		assertEquals("Invalid JL12 File - No MATRIX found.", loadError("Jacob's Ladder 12", write("g", "<JL12/>")));
		assertEquals("Spreadsheet (mx) Row and Column Count do not match (R=1,C=2).", loadError("MS Excel MX", xls("h.xls", new double[][]{{0, 1}})));
	}

	// Job 13
	@Test
	public void runShowsTheDefinitionAndItsGraph() throws Exception
	{
		File a = write("chain.txt", CHAIN);
		// Seed A is agent 0, seed B agent 5 and agent 2 is a leader, so at time 0 saturation is
		// 1/6 for A and for B and 4/6 undecided; density is 10 edges over 6*6 cells.
		define(a, 2, "Undirected", 3, "0", 4, "5", 5, "2", 13, "Circle");
		press("Run");
		assertEquals("6", value("Matrix Size"));
		assertEquals("10", value("Edge Count"));
		assertEquals("10.0", value("Sum of Edge Strengths"));
		assertEquals(String.valueOf(10.0 / 36), value("Edge Density"));
		assertEquals("0", value("Current Time"));
		assertEquals(String.valueOf(1.0 / 6), value("Idea Saturation A"));
		assertEquals(String.valueOf(1.0 / 6), value("Idea Saturation B"));
		assertEquals(String.valueOf(4.0 / 6), value("Idea Saturation U"));
		assertTrue(((LayoutDecorator<?, ?>)viewer().getGraphLayout()).getDelegate() instanceof CircleLayout);
		assertEquals(6, viewer().getGraphLayout().getGraph().getVertexCount());
		assertEquals(5, viewer().getGraphLayout().getGraph().getEdgeCount());
		assertEquals("0-Seed-Believes A", label(0));
		assertEquals("2-Leader", label(2));
		// Agent 5, the B seed, is filled red.
		assertEquals(Color.red, viewer().getRenderContext().getVertexFillPaintTransformer().transform(5));
	}

	// Job 14
	@Test
	public void nextTimeStepsEveryAgent() throws Exception
	{
		define(write("chain.txt", CHAIN), 3, "0", 4, "5");
		press("Run");
		// After one step agent 1 hears only agent 0 and takes A, and agent 4 hears only agent 5
		// and takes B, so both ideas reach 2/6; agent 2 hears only undecided neighbours and stays
		// without an idea.
		sim("Next Time");
		assertEquals("1", value("Current Time"));
		assertEquals(String.valueOf(2.0 / 6), value("Idea Saturation A"));
		assertEquals(String.valueOf(2.0 / 6), value("Idea Saturation B"));
		assertEquals("1-Believes A", label(1));
		assertEquals("2", label(2));
	}

	@Test
	public void decisionModelsChooseByTheirRule() throws Exception
	{
		// Agent 0 hears A from 1 and 2, B from 3: shares 2/3 and 1/3.
		assertEquals("0-Believes A", decideOnce(3, "1;2", 4, "3"));
		// With column 10 off, Root for the Underdog picks the minority B; with it on (next line)
		// agent 0 stays undecided, and the 50-20 Rule behaves the same way for A.
		assertEquals("0-Believes B", decideOnce(3, "1;2", 4, "3", 7, "Root for the Underdog", 10, false));
		assertEquals("0", decideOnce(3, "1;2", 4, "3", 7, "Root for the Underdog"));
		assertEquals("0-Believes A", decideOnce(3, "1;2", 4, "3", 7, "50-20 Rule", 10, false));
		assertEquals("0", decideOnce(3, "1;2", 4, "3", 7, "50-20 Rule"));
		// Leaders 2 and 3 double B's weight: shares 1/5 and 4/5.
		assertEquals("0-Believes B", decideOnce(3, "1", 4, "2;3", 5, "2;3", 7, "50-20 Rule", 11, false));
		// A tie is undecided even with Allow Null off.
		assertEquals("0", decideOnce(3, "1", 4, "2", 10, false));
	}

	@Test
	public void seedsAndIdeasFloatOnlyWhenAllowed() throws Exception
	{
		// Seed agent 0 keeps B although agents 1 and 2 send A; it switches to A only with column 8
		// on, and not when column 9 is also off.
		assertEquals("0-Seed-Believes B", decideOnce(3, "1;2", 4, "0"));
		assertEquals("0-Seed-Believes A", decideOnce(3, "1;2", 4, "0", 8, true));
		assertEquals("0-Seed-Believes B", decideOnce(3, "1;2", 4, "0", 8, true, 9, false));
	}

	@Test
	public void leaderModelsWeighTheLeadersEdge()
	{
		// Leader 1 holds A since time 3 and sends 3 to agent 0 and 0.5 to each of the A holders
		// 3, 4 and 5; agent 2 holds B since time 5 and sends 1 to agent 0. At time 5 the
		// leader's weight is 3 + 2.
		ArrayList<Display.Agent> A = new ArrayList<Display.Agent>();
		for (int i = 0;i < 6;i++)
		{
			A.add(d.new Agent(i));
			A.get(i).setAttribute("Current Idea", i == 2 ? "B" : i > 0 ? "A" : "");
			A.get(i).setAttribute("Idea Time", i == 1 ? "3" : "5");
		}
		A.get(1).setAttribute("Leader", "true");
		A.get(1).setEdge(0, 3);
		for (int i = 3;i < 6;i++)
			A.get(1).setEdge(i, 0.5);
		A.get(2).setEdge(0, 1);

		Display.MXFile f = d.new MXFile();
		f.setConfig("Weighted Edges", "true");
		f.setConfig("Adoption Time", "true");
		String[] models = {"Multiplier (2x)", "Square (^2)", "Edge Weight Adder (EWA)", "Support Count Adder", "Support Count Multiplier", "Support EWA"};
		// Expected leader weights for A against agent 2's B weight of 1, so dist[0] = w/(w+1); for
		// Multiplier (3 + 2) * 2 = 10, giving 10/11, and for Square 5^2 = 25, giving 25/26.
		double[] weights = {10, 25, 8, 9, 20, 9.5};
		for (int i = 0;i < models.length;i++)
		{
			f.setConfig("Leader Model", models[i]);
			double[] dist = A.get(0).ideaDistribution(A, f, 5);
			assertEquals(models[i], weights[i] / (weights[i] + 1), dist[0], 1e-9);
			assertEquals(1 / (weights[i] + 1), dist[1], 1e-9);
		}

		// Without weighted edges or adoption time, each sender counts 1 and the multiplier doubles
		// the leader, so A gets 2/(2+1).
		f.setConfig("Weighted Edges", "false");
		f.setConfig("Adoption Time", "false");
		f.setConfig("Leader Model", "Multiplier (2x)");
		assertEquals(2.0 / 3, A.get(0).ideaDistribution(A, f, 5)[0], 1e-9);
	}

	// Jobs 15 and 18
	@Test
	public void playThroughStepsUntilStoppedAndBackStopsIt() throws Exception
	{
		define(write("chain.txt", CHAIN), 3, "0", 4, "5");
		// The output folder is chosen, so this run writes a log.
		press("Run", out);
		sim("Play Through Simulation");
		// Playback must take at least two steps in 1.3 s, and after Stop the time must not move in
		// the next 0.7 s.
		Thread.sleep(1300);
		sim("Stop Simulation");
		int t = Integer.valueOf(value("Current Time"));
		assertTrue(t >= 2);
		Thread.sleep(700);
		assertEquals(String.valueOf(t), value("Current Time"));

		sim("Play Through Simulation");
		Thread.sleep(700);
		// Going back during playback raises no dialog, closes the simulation window and shows the
		// configuration window again.
		assertEquals(new ArrayList<String>(), sim("Back to Configuration Window"));
		assertTrue(d.isShowing());
		assertNull(simWindow());
		File log = new File(out, "simfile_chain.txt.abm");
		long size = log.length();
		assertTrue(size > 0);
		// After waiting, no late dialog may be showing and the log may not grow, which shows
		// playback ended with the window.
		Thread.sleep(1500);
		for (Window w : Window.getWindows())
			assertFalse(w instanceof JDialog && w.isShowing());
		assertEquals(size, log.length());
	}

	// Job 16
	@Test
	public void nextSimulationClosesTheOutputAndShowsTheNextDefinition() throws Exception
	{
		File a = write("a.txt", CHAIN), b = write("b.txt", STAR);
		define(a, 3, "0", 4, "5");
		define(b, 3, "1", 4, "2");
		press("Run", out);
		File first = new File(out, "simfile_a.txt.abm");
		// The first log stays empty until Next Simulation closes it, after which it begins with
		// the DEF: line.
		assertEquals(0, first.length());
		sim("Next Simulation");
		assertTrue(new String(Files.readAllBytes(first.toPath()), "UTF-8").startsWith("DEF:"));
		assertEquals(b.getAbsolutePath(), value("Matrix File"));
		assertEquals("0", value("Current Time"));
	}

	// Job 17
	@Test
	public void outputGoesIntoTheChosenFolderWithANumberWhenTaken() throws Exception
	{
		define(write("chain.txt", CHAIN), 3, "0", 4, "5");
		for (int i = 0;i < 2;i++)
		{
			// Running twice into the same folder gives the second log a 1 after the matrix file
			// name, before .abm.
			press("Run", out);
			sim("Next Time");
			sim("Back to Configuration Window");
		}
		String[] names = out.list();
		Arrays.sort(names);
		assertEquals(Arrays.asList("simfile_chain.txt.abm", "simfile_chain.txt1.abm"), Arrays.asList(names));
		List<String> lines = Files.readAllLines(new File(out, "simfile_chain.txt.abm").toPath());
		assertTrue(lines.get(0).startsWith("DEF:") && lines.get(0).contains("Seed List A=0"));
		// A SAT: line holds the time, then the A, B and undecided saturations; the CHK, DST, CHC
		// and SET lines expected for agent 1 at time 1 are checked only by presence.
		assertEquals("SAT:0\t" + 1.0 / 6 + "\t" + 1.0 / 6 + "\t" + 4.0 / 6, lines.get(1));
		assertTrue(lines.contains("CHK:1\t0\tfalse"));
		assertTrue(lines.contains("DST:1\t1\t0.5\t0.0\t0.5"));
		assertTrue(lines.contains("CHC:1\t1\t0\t0.5"));
		assertTrue(lines.contains("SET:1\t1\tA"));
		assertEquals("SAT:1\t" + 2.0 / 6 + "\t" + 2.0 / 6 + "\t" + 2.0 / 6, lines.get(lines.size() - 1));
	}

	// Job 19
	@Test
	public void exitClosesTheOutputAndEndsTheProgram() throws Exception
	{
		// The child JVM uses this classpath and runs main with the matrix and output folder; exit
		// code 0 and a flushed SAT:1 line show that Exit ended the program after writing its
		// output.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), DisplayTest.class.getName(), write("chain.txt", CHAIN).getPath(), out.getPath()).inheritIO().start();
		assertEquals(0, p.waitFor());
		assertTrue(new String(Files.readAllBytes(new File(out, "simfile_chain.txt.abm").toPath()), "UTF-8").contains("SAT:1\t"));
	}

	/** The program of the exit test: run the matrix with output, take a step, then File > Exit. */
	public static void main(String[] args) throws Exception
	{
		// No runner is involved here, so the temporary folder and the window are set up by hand.
		DisplayTest t = new DisplayTest();
		t.tmp.create();
		t.open();
		t.define(new File(args[0]), 3, "0", 4, "5");
		t.press("Run", new File(args[1]));
		sim("Next Time");
		sim("Exit Application");
		// Reached only if Exit Application returned, and the code 3 then fails the parent test's
		// check for 0.
		System.exit(3);
	}

	// Job 20
	@Test
	public void mouseModeMenuSwitchesTheGraphMouse() throws Exception
	{
		define(write("chain.txt", CHAIN), 3, "0", 4, "5");
		press("Run");
		// Mode menu items carry the text of the mode's toString.
		JMenu menu = find(simWindow(), JMenu.class, "Mouse Mode");
		DefaultModalGraphMouse<?, ?> gm = (DefaultModalGraphMouse<?, ?>)viewer().getGraphMouse();
		// The viewer starts in transforming mode, and picking the Picking item must switch it.
		assertEquals(ModalGraphMouse.Mode.TRANSFORMING, gm.getSelectedObjects()[0]);
		press(find(menu, AbstractButton.class, ModalGraphMouse.Mode.PICKING.toString()));
		assertEquals(ModalGraphMouse.Mode.PICKING, gm.getSelectedObjects()[0]);
	}
}

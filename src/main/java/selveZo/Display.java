/*
 * Runs a Swing tool that simulates two competing ideas, A and B, spreading over networks of
 * agents. The configuration window keeps one table row per network file with its settings; Save
 * and Load write and read each row as a line of comma-separated key=value pairs, and Run checks
 * every row through tableDump into MXFile objects, hides itself and opens a GraphWindow. The
 * GraphWindow's GraphPanel loads one file at a time into Agent objects, marks leaders and seed
 * agents for A and B, and draws the network with JUNG layouts. Each time step, every agent allowed
 * to change weighs the ideas of agents with edges pointing to it and picks A, B or none under the
 * chosen decision model; all picks are applied together after every agent has decided. When an
 * output directory is chosen, each simulation also writes a .abm log of its settings, checks,
 * weightings, choices and idea saturation.
 */
package selveZo;

import edu.uci.ics.jung.algorithms.layout.CircleLayout;
import edu.uci.ics.jung.algorithms.layout.FRLayout;
import edu.uci.ics.jung.algorithms.layout.ISOMLayout;
import edu.uci.ics.jung.algorithms.layout.Layout;
import edu.uci.ics.jung.algorithms.layout.SpringLayout;
import edu.uci.ics.jung.graph.DirectedSparseMultigraph;
import edu.uci.ics.jung.graph.Graph;
import edu.uci.ics.jung.graph.UndirectedSparseGraph;
import edu.uci.ics.jung.graph.util.EdgeType;
import edu.uci.ics.jung.visualization.VisualizationViewer;
import edu.uci.ics.jung.visualization.control.DefaultModalGraphMouse;
import edu.uci.ics.jung.visualization.control.ModalGraphMouse;
import edu.uci.ics.jung.visualization.decorators.ToStringLabeller;
import edu.uci.ics.jung.visualization.renderers.Renderer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.Timer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;

import org.apache.commons.collections15.Transformer;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class Display extends JFrame implements ActionListener
{
	/**
	 * Frame size for the configuration window; the inner panels take their sizes from it (content
	 * h - 30, table w - 20 by h - 80, button strip w - 20 by 30).
	 */
	private final static int w = 750;
	private final static int h = 400;
	private final static Color bg = Color.green;
	private final static Color fg = Color.white;

	/**
	 * One row per simulation; the fourteen column positions are fixed, and toObject and tableDump
	 * read and write cells by these same indexes.
	 */
	private JTable MXTable = null;
	private DefaultTableModel mxModel = new DefaultTableModel();
	private JScrollPane MXPane = null;

	private JButton bAdd = new JButton("Add");
	private JButton bClear = new JButton("Clear");
	private JButton bRemove = new JButton("Remove");
	private JButton bRun = new JButton("Run");
	private JButton bSave = new JButton("Save");
	private JButton bLoad = new JButton("Load");

	public static void main(String[] args)
	{
		// The constructor builds, fills and shows the whole window, so no reference needs to be
		// kept.
		new Display();
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////
	public Display()
	{
		this.setBackground(Color.black);
		this.setForeground(Color.black);
		this.setTitle("Competing Idea Diffusion (CID) ABM");
		this.setResizable(false);
		this.setSize(new Dimension(w, h));
		this.setLocation(new Point(50, 50));
		// Closing this window ends the program, unlike the simulation window, which ignores its
		// close button.
		this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);		

		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(2, 2, 2, 2);

		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 1;

		JPanel wp = new JPanel();
		wp.setPreferredSize(new Dimension(w, h - 30));
		wp.setSize(w, h - 30);
		wp.setBackground(bg);
		wp.setForeground(fg);
		wp.setLayout(new GridBagLayout());

		this.add(wp);

		MXTable = new JTable(mxModel)
		{
			// Column 0 holds the file path, so it can only be set through Add or Load and never
			// typed in.
			public boolean isCellEditable(int row, int column)
			{
				if (column > 0) return true;
				return false;
			}
		};

		MXTable.setBackground(Color.white);
		MXTable.setForeground(Color.black);
		MXTable.getTableHeader().setReorderingAllowed(false);
		MXTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		MXTable.setRowSelectionAllowed(true);
		MXTable.setColumnSelectionAllowed(true);
		MXTable.setCellSelectionEnabled(true);
		MXTable.setDragEnabled(false);
		MXTable.setShowHorizontalLines(true);
		MXTable.setShowVerticalLines(true);
		MXTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		MXTable.setFillsViewportHeight(true);

		// Header order here must match the indexes used in the Add defaults, toObject and
		// tableDump.
		mxModel.addColumn("Matrix Name");
		mxModel.addColumn("Input Type");
		mxModel.addColumn("Matrix Type");
		mxModel.addColumn("Seed List A");
		mxModel.addColumn("Seed List B");
		mxModel.addColumn("Leader List");
		mxModel.addColumn("Leader Model");
		mxModel.addColumn("Decision Model");
		mxModel.addColumn("Floating Seeds");
		mxModel.addColumn("Floating Ideas");
		mxModel.addColumn("Allow Null");
		mxModel.addColumn("Adoption Time");
		mxModel.addColumn("Weighted Edges");
		mxModel.addColumn("Display Layout");

		// One preferred width per column, fourteen in all; the table does not auto-resize, so the
		// scroll pane scrolls sideways past its 730-pixel width.
		int size[] = {300, 150, 100, 100, 100, 100, 100, 100, 100, 100, 80, 100, 100, 100};

		for (int i = 0;i < size.length;i++)
		{
			TableColumn col = MXTable.getColumnModel().getColumn(i);
			col.setPreferredWidth(size[i]);
		}

		MXPane = new JScrollPane(MXTable);
		MXPane.setSize(new Dimension(w - 20, h - 80));
		MXPane.setPreferredSize(new Dimension(w - 20, h - 80));

		c.anchor = GridBagConstraints.CENTER;
		wp.add(MXPane, c);

		// The combo strings are stored in the row as they are and later compared exactly with
		// string literals in loadMXAgents and loadMXGraph, so changing a label here means changing
		// those comparisons too.
		TableColumn tc = MXTable.getColumnModel().getColumn(1);
		JComboBox comboBox = new JComboBox();
		comboBox.addItem("Delimited MX");
		comboBox.addItem("MS Excel MX");
		comboBox.addItem("Delimited Link Pairs");
		comboBox.addItem("Jacob's Ladder 12");
		comboBox.setSelectedIndex(0);
		tc.setCellEditor(new DefaultCellEditor(comboBox));

		tc = MXTable.getColumnModel().getColumn(2);
		comboBox = new JComboBox();
		comboBox.addItem("Directed");
		comboBox.addItem("Undirected");
		comboBox.setSelectedIndex(0);
		tc.setCellEditor(new DefaultCellEditor(comboBox));

		// ideaDistribution compares these strings exactly; any value it does not recognise falls
		// through to the doubling branch, the same as "Multiplier (2x)".
		tc = MXTable.getColumnModel().getColumn(6);
		comboBox = new JComboBox();
		comboBox.addItem("Multiplier (2x)");
		comboBox.addItem("Square (^2)");
		comboBox.addItem("Edge Weight Adder (EWA)");
		comboBox.addItem("Support Count Adder");
		comboBox.addItem("Support Count Multiplier");
		comboBox.addItem("Support EWA");
		comboBox.setSelectedIndex(0);
		tc.setCellEditor(new DefaultCellEditor(comboBox));

		// run compares these strings exactly; a value that matches none leaves every changeable
		// agent choosing idea A.
		tc = MXTable.getColumnModel().getColumn(7);
		comboBox = new JComboBox();
		comboBox.addItem("Follow the Crowd");
		comboBox.addItem("Root for the Underdog");
		comboBox.addItem("50-20 Rule");
		comboBox.setSelectedIndex(0);
		tc.setCellEditor(new DefaultCellEditor(comboBox));

		tc = MXTable.getColumnModel().getColumn(8);
		// One checkbox component backs the editors of all five boolean columns; the editor stores
		// a Boolean in the cell, which tableDump casts with (Boolean).
		JCheckBox cb = new JCheckBox();
		tc.setCellEditor(new DefaultCellEditor(cb));

		tc = MXTable.getColumnModel().getColumn(9);
		tc.setCellEditor(new DefaultCellEditor(cb));

		tc = MXTable.getColumnModel().getColumn(10);
		tc.setCellEditor(new DefaultCellEditor(cb));

		tc = MXTable.getColumnModel().getColumn(11);
		tc.setCellEditor(new DefaultCellEditor(cb));

		tc = MXTable.getColumnModel().getColumn(12);
		tc.setCellEditor(new DefaultCellEditor(cb));

		// tableDump turns these names into the shorter Vis Key that genLayout matches; "Meyer's
		// ISOM" is reached only through the final else branch.
		tc = MXTable.getColumnModel().getColumn(13);
		comboBox = new JComboBox();
		comboBox.addItem("Fruchterman-Reingold");
		comboBox.addItem("Circle");
		comboBox.addItem("Spring");
		comboBox.addItem("Meyer's ISOM");
		comboBox.setSelectedIndex(0);
		tc.setCellEditor(new DefaultCellEditor(comboBox));

		JPanel bp = new JPanel();
		bp.setPreferredSize(new Dimension(w - 20, 30));
		bp.setSize(w - 20, 30);
		bp.setBackground(bg);
		bp.setForeground(fg);
		bp.setLayout(new GridBagLayout());

		// The button strip goes in the second grid row of the outer panel, below the table.
		c.gridy++;
		wp.add(bp, c);

		bLoad.addActionListener(this);
		bLoad.setActionCommand("Load");
		// The same constraints object is reused inside the button strip: gridy goes back to 0 and
		// gridx starts at 0 and moves on one per button, so the buttons sit in a single row in the
		// order Load, Add, Remove, Clear, Save, Run.
		c.gridy = 0;
		bp.add(bLoad, c);

		bAdd.addActionListener(this);
		bAdd.setActionCommand("Add");
		c.gridx++;
		bp.add(bAdd, c);

		bRemove.addActionListener(this);
		bRemove.setActionCommand("Remove");
		c.gridx++;
		bp.add(bRemove, c);

		bClear.addActionListener(this);
		bClear.setActionCommand("Clear");
		c.gridx++;
		bp.add(bClear, c);

		bSave.addActionListener(this);
		bSave.setActionCommand("Save");
		c.gridx++;
		bp.add(bSave, c);

		bRun.addActionListener(this);
		bRun.setActionCommand("Run");
		c.gridx++;
		bp.add(bRun, c);

		this.setVisible(true);
	}
	//////////////////////////////////////////////////////////////////////////////////////////////////
	public void actionPerformed(ActionEvent e)
	{
		// Buttons are told apart by the action command strings set in the constructor.
		if (e.getActionCommand().equals("Add"))
		{
			JFileChooser chooser = new JFileChooser();
			// Several files can be chosen at once; each one becomes its own row.
			chooser.setMultiSelectionEnabled(true);
			int returnVal = chooser.showOpenDialog(this);
			if(returnVal != JFileChooser.APPROVE_OPTION)
			{
				return;
			}
			File[] files = chooser.getSelectedFiles();
			for(int i=0;i<files.length;i++)
			{
				// Defaults per new row: Delimited MX, directed, empty seed and leader lists,
				// doubling leader model, Follow the Crowd, seeds fixed, ideas allowed to change,
				// null choice allowed, adoption time counted, unweighted edges,
				// Fruchterman-Reingold layout.
				mxModel.addRow(new Object[]{files[i].getAbsolutePath(), "Delimited MX", "Directed", "", "", "", "Multiplier (2x)", "Follow the Crowd", false, true, true, true, false, "Fruchterman-Reingold"});
			}		
		}
		else if (e.getActionCommand().equals("Clear"))
		{
			// Row 0 is removed until none are left, because each removal shifts the remaining rows
			// up.
			while (mxModel.getRowCount() > 0)
				mxModel.removeRow(0);
		}
		else if (e.getActionCommand().equals("Remove"))
		{
			// Selected rows are removed from the highest index down so that the lower indexes
			// still point at the same rows; with rows 1 and 3 selected, row 3 goes first, whereas
			// removing row 1 first would move the old row 3 to index 2.
			int [] keys = MXTable.getSelectedRows();
			for (int i = keys.length - 1;i >= 0;i--)
				mxModel.removeRow(keys[i]);
		}
		else if (e.getActionCommand().equals("Save"))
		{
			JFileChooser chooser = new JFileChooser();
			int returnVal = chooser.showOpenDialog(this);
			if(returnVal != JFileChooser.APPROVE_OPTION)
			{
				return;
			}

			try
			{
				// tableDump checks every row first, so one invalid row stops the save with that
				// row's message before anything is written.
				ArrayList<MXFile> DataList = tableDump();
				BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(chooser.getSelectedFile().getAbsolutePath())));
				for(int i=0;i<DataList.size();i++)
				{
					MXFile f = DataList.get(i);
					// Each row is written as one line of comma-joined key=value pairs, the same
					// format that Load parses.
					out.write(f.asDef() + "\n");
				}
				out.close();
			}
			catch(Exception E)
			{
				displayError("Save Definitions Error", E.getMessage());
			}
		}
		else if (e.getActionCommand().equals("Load"))
		{
			JFileChooser chooser = new JFileChooser();
			int returnVal = chooser.showOpenDialog(this);
			if(returnVal != JFileChooser.APPROVE_OPTION)
			{
				return;
			}
			
			try
			{
				// Each line of the file becomes a new row added after the existing ones; j counts
				// lines so that an error can name the line at fault.
				BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(chooser.getSelectedFile().getAbsolutePath())));			
				String line = in.readLine();
				int j = 1;
				while (line != null)
				{				
					MXFile f = new MXFile();
					
					// A pair must split into exactly two parts on "="; a pair with no "=" or with
					// extra ones stops the load, and rows already added from earlier lines stay in
					// the table.
					String [] configs = line.split(",");
					for(int i=0;i<configs.length;i++)
					{
						String [] config = configs[i].split("=");
						if (config.length != 2)
						{
							in.close();
							throw new Exception("Invalid Configuration line " + j + ".");
						}
						f.setConfig(config[0], config[1]);						
					}
										
					// Keys missing from the line become empty strings, and boolean columns become
					// false through Boolean.valueOf.
					mxModel.addRow(f.toObject());
					
					line = in.readLine();
					j++;
				}
				in.close();
			}
			catch(Exception E)
			{
				displayError("Load Definitions Error", E.getMessage());
			}

		}
		else if (e.getActionCommand().equals("Run"))
		{
			// Running with an empty table is refused before any dialog opens.
			if (MXTable.getRowCount() == 0)
			{
				displayError("Run Simulations Error", "You must specify at least one input file to run.");
				return;
			}

			try
			{
				JFileChooser chooser = new JFileChooser();
				chooser.setDialogTitle("Output Directory");
				chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				chooser.setFileHidingEnabled(true);
			
				int returnVal = chooser.showOpenDialog(this);
				// If the directory dialog is cancelled, odir stays empty and GraphPanel writes no
				// .abm log files, but the simulation still runs.
				String odir = "";
				if(returnVal == JFileChooser.APPROVE_OPTION)
				{
					odir = chooser.getSelectedFile().getAbsolutePath();
				}
				
				// The configuration window is hidden first; GraphWindow's constructor loads the
				// first file, so a failure there lands in the catch below and shows this window
				// again.
				this.setVisible(false);
				new GraphWindow(tableDump(), this, odir);
			}
			catch(Exception E)
			{
				this.setVisible(true);
				E.printStackTrace();
				displayError("Run Simulations Error", E.getMessage());
			}
		}
	}
	//////////////////////////////////////////////////////////////////////////////////////////////////
	public void displayError(String title, String message)
	{
		// The frame is made visible first so the dialog has a shown parent, since errors can
		// arrive while the simulation window is up and this one is hidden.
		if (!this.isVisible()) this.setVisible(true);
		JOptionPane.showMessageDialog(this, message, title, JOptionPane.ERROR_MESSAGE);		
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////
	private ArrayList<MXFile> tableDump() throws Exception
	{
		// Turns each table row into an MXFile, checking the seed and leader lists on the way, and
		// throws on the first row that fails, so callers get either every row or none.
		ArrayList<MXFile> DataList = new ArrayList<MXFile>();
		for(int i=0;i<MXTable.getRowCount();i++)
		{
			// Collects the agent IDs of Seed List A so that Seed List B can be checked against
			// them for overlap; for example A "0;3" with B "3" fails.
			Hashtable<Integer, String> seedIdsA = new Hashtable<Integer, String>();
			MXFile f = new MXFile((String)mxModel.getValueAt(i, 0));

			String v = (String)mxModel.getValueAt(i, 1);
			f.setConfig("Input Type", v);
			
			v = (String)mxModel.getValueAt(i, 2);
			f.setConfig("Matrix Type", v);
			
			v = (String)mxModel.getValueAt(i, 3);
			// An empty cell splits into one empty string, which Integer.valueOf rejects, so it
			// fails inside the loop; the length-zero branch is reached only by text made of
			// semicolons alone, such as ";;".
			String[] list = v.split(";");
			if (list.length == 0)
			{
				throw new Exception("You must specify a Seed List for Idea A for " + mxModel.getValueAt(i, 0));
			}
			else
			{	
				for(int j=0;j<list.length;j++)
				{
					try
					{
						int x = Integer.valueOf(list[j]);
						seedIdsA.put(x, "");
						if (x < 0) throw new Exception();
					}
					catch (Exception e)
					{
						throw new Exception("Invalid Seed List for Idea A (" + mxModel.getValueAt(i, 0) + "):\n\nMust be a semicolon (;) delimited list of Agent ID Numbers and cannot share Agent ID's with the Idea List B.");
					}
				}
			}
			f.setConfig("Seed List A", v);

			v = (String)mxModel.getValueAt(i, 4);
			list = v.split(";");
			if (list.length == 0)
			{
				throw new Exception("You must specify a Seed List for Idea B for " + mxModel.getValueAt(i, 0));
			}
			else
			{	
				for(int j=0;j<list.length;j++)
				{
					try
					{
						// Each ID in list B must parse, be non-negative and not appear in list A;
						// any of these failures turns into the single message below.
						int x = Integer.valueOf(list[j]);
						if (x < 0) throw new Exception("x < 0");
						if (seedIdsA.containsKey(x)) throw new Exception("x already listed");
					}
					catch (Exception e)
					{
						throw new Exception("Invalid Seed List for Idea B (" + mxModel.getValueAt(i, 0) + "):\n\nMust be a semicolon (;) delimited list of Agent ID Numbers and cannot share Agent ID's with the Idea List A.");
					}
				}
			}
			f.setConfig("Seed List B", v);

			v = (String)mxModel.getValueAt(i, 5);
			// An empty Leader List is not stored, so getConfig later returns "" and no agent is
			// marked as a leader.
			if (!v.equals(""))
			{
				// "all" is matched without regard to case and stored as typed, and run later
				// repeats that case-insensitive check; any other text must be semicolon-separated
				// non-negative integers.
				if (!v.toLowerCase().equals("all"))
				{
					list = v.split(";");
					for(int j=0;j<list.length;j++)
					{
						try
						{
							int x = Integer.valueOf(list[j]);
							if (x < 0) throw new Exception("x<0");
						}
						catch (Exception e)
						{
							throw new Exception("Invalid Leader List (" + mxModel.getValueAt(i, 0) + "):\n\nMust be a semicolon (;) delimited list of positive integers 0..N.");
						}
					}
					f.setConfig("Leader List", v);
				}
				else
				{
					f.setConfig("Leader List", v);
				}
			}

			v = (String)mxModel.getValueAt(i, 6);
			f.setConfig("Leader Model", v);

			v = (String)mxModel.getValueAt(i, 7);
			f.setConfig("Decision Model", v);

			v = (String)mxModel.getValueAt(i, 13);
			f.setConfig("Vis Type", v);
			// Maps the layout name to the key that genLayout tests: FR, Circle, Spring, and ISOM
			// for everything else.
			if (v.equals("Fruchterman-Reingold")) f.setConfig("Vis Key", "FR");
			else if (v.equals("Circle")) f.setConfig("Vis Key", "Circle");
			else if (v.equals("Spring")) f.setConfig("Vis Key", "Spring");
			else f.setConfig("Vis Key", "ISOM");

			// The boolean columns are stored as the strings "true" or "false", which later code
			// reads back with Boolean.valueOf.
			boolean b = (Boolean)mxModel.getValueAt(i, 8);
			f.setConfig("Float Seeds", String.valueOf(b));

			b = (Boolean)mxModel.getValueAt(i, 9);
			f.setConfig("Float Ideas", String.valueOf(b));

			b = (Boolean)mxModel.getValueAt(i, 10);
			f.setConfig("Allow Null", String.valueOf(b));

			b = (Boolean)mxModel.getValueAt(i, 11);
			f.setConfig("Adoption Time", String.valueOf(b));

			b = (Boolean)mxModel.getValueAt(i, 12);
			f.setConfig("Weighted Edges", String.valueOf(b));

			DataList.add(f);
		}		
		return DataList;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////////////
	public class Agent
	{
		/**
		 * Named string attributes of one agent; the keys in use are Label, Leader, Seed, Current
		 * Idea and Idea Time, and an empty value is never stored.
		 */
		private Hashtable<String, String> Attributes = new Hashtable<String, String>();
		/**
		 * Outgoing edges, keyed by the target agent's ID and holding a strictly positive strength.
		 */
		private Hashtable<Integer, Double> Edges = new Hashtable<Integer, Double>();
		/**
		 * Stays -1 when created with the no-argument constructor until setID is called, as the
		 * JL12 reader does.
		 */
		private int id = -1;

		public Agent()
		{

		}

		public Agent(int ID)
		{
			this.id = ID;
		}

		/**
		 * A missing attribute reads as "", the same value that setAttribute uses to delete one, so
		 * callers cannot tell an unset attribute from a cleared one.
		 */
		public String getAttribute(String k)
		{
			if (Attributes.containsKey(k))
			{
				return Attributes.get(k);
			}
			return "";
		}

		/**
		 * An empty value deletes the key, so setting "Current Idea" to "" leaves the agent with no
		 * idea at all, and hasIdea then returns false for every idea.
		 */
		public void setAttribute(String k, String v)
		{
			if (Attributes.containsKey(k) && v.equals(""))
			{
				Attributes.remove(k);
			}
			else if (!v.equals(""))
			{
				Attributes.put(k, v);
			}
		}

		public int getID()
		{
			return this.id;
		}

		public void setID(int ID)
		{
			this.id = ID;
		}

		/**
		 * A strength of zero or less deletes the edge instead of storing it, which keeps the rule
		 * that every stored strength is positive.
		 */
		public void setEdge(int ID, double str)
		{
			if (str <= 0 && Edges.containsKey(ID))
			{
				Edges.remove(ID);
			}
			else if (str > 0)
			{
				Edges.put(ID, str);
			}
		}

		public double getEdge(int ID)
		{
			if (Edges.containsKey(ID))
			{
				return Edges.get(ID);
			}
			return 0;
		}

		/**
		 * Because only positive strengths are stored, presence of the key already means an edge;
		 * the extra test repeats that rule.
		 */
		public boolean hasEdge(int ID)
		{
			if (Edges.isEmpty()) return false;
			if (Edges.containsKey(ID) && getEdge(ID) > 0)
			{
				return true;
			}
			return false;
		}

		/**
		 * Builds a dense row of strengths for IDs 0 to size - 1, with 0 where no edge exists;
		 * edges to IDs at or above size are left out.
		 */
		public double[] getEdges(int size)
		{
			double [] r = new double[size];
			for(int i=0;i<size;i++)
			{
				if (Edges.containsKey(i))
				{
					r[i] = Edges.get(i);
				}
				else
				{
					r[i] = 0;
				}
			}
			return r;
		}

		/**
		 * Leader is stored as a string, so only a value that Boolean.valueOf reads as true (case
		 * aside) makes this true.
		 */
		public boolean isLeader()
		{
			if (Attributes.containsKey("Leader"))
			{
				return Boolean.valueOf(Attributes.get("Leader"));
			}
			return false;
		}

		public boolean hasIdea(String idea)
		{
			if (!Attributes.containsKey("Current Idea")) return false;
			if (Attributes.get("Current Idea").equals(idea))
			{
				return true;
			}
			return false;
		}

		/**
		 * Any stored Seed value counts, whether it is "A" or "B".
		 */
		public boolean isSeed()
		{
			if (Attributes.containsKey("Seed"))
			{
				return true;
			}
			return false;
		}

		/**
		 * Counts the agent itself (starting at 1) plus each agent it has an outgoing edge to that
		 * holds the same idea; an agent with no idea gets 1, since "" is never stored as an idea.
		 * Each edge key is used as an index into agents, so it must be a valid position.
		 */
		public int getSupportCount(ArrayList<Agent> agents)
		{
			int s = 1;
			String idea = "";

			if (Attributes.containsKey("Current Idea"))
			{
				idea = Attributes.get("Current Idea");
			}

			if (Edges.isEmpty())
				return s;

			Enumeration<Integer> keys = Edges.keys();
			while (keys.hasMoreElements())
			{
				Agent b = agents.get(keys.nextElement());
				if (b.hasIdea(idea))
				{
					s++;
				}
			}

			return s;
		}

		/**
		 * Adds to the starting value s the strength of every outgoing edge whose target holds this
		 * agent's idea; with no edges it returns s unchanged.
		 */
		public double getSupportEWA(ArrayList<Agent> agents, double s)
		{
			if (Edges.isEmpty())
				return s;

			String idea = "";
			if (Attributes.containsKey("Current Idea"))
			{
				idea = Attributes.get("Current Idea");
			}

			Enumeration<Integer> keys = Edges.keys();
			while (keys.hasMoreElements())
			{
				int bid = keys.nextElement();
				Agent b = agents.get(bid);

				if (b.hasIdea(idea))
				{
					s += Edges.get(bid);
				}
			}

			return s;
		}

		/**
		 * Returns the weighted shares of influence on this agent for idea A, idea B and no idea,
		 * in that order, taken from every other agent with an edge pointing at this one.
		 */
		public double [] ideaDistribution(ArrayList<Agent> agents, MXFile file, int cTime)
		{
			double sum = 0;
			double [] dist = {0,0,0};

			for(int i=0;i<agents.size();i++)
			{
				// The agent's own position is skipped, which assumes the list position equals the
				// ID, as every loader builds it.
				if (this.id == i) continue;
				Agent B = agents.get(i);
				// Influence flows along edges from B to this agent, so in a directed matrix it is
				// the sender's row that counts, not this agent's own edges.
				if (!B.hasEdge(this.id)) continue;

				// Weight per neighbour: 1, or the edge strength when Weighted Edges is on; plus
				// (cTime - Idea Time) when Adoption Time is on; then the leader rule is applied to
				// that running total.
				double total = 1;

				if (Boolean.valueOf(file.getConfig("Weighted Edges")))
				{
					total = B.getEdge(this.id);
				}
				
				if (Boolean.valueOf(file.getConfig("Adoption Time")))
				{
					int at = 0;
					if (!B.getAttribute("Idea Time").equals(""))
					{
						at = Integer.valueOf(B.getAttribute("Idea Time"));
					}
					// A neighbour with no Idea Time counts from time 0; one holding its idea since
					// time 2 adds 3 at time 5.
					total += cTime - at;
				}

				// Leader rules, applied after the steps above: the edge-weight adder counts the
				// edge strength a second time; the support rules use the neighbour's own support
				// count or support-weighted sum; Square squares the running total; any other value
				// doubles it.
				if (Boolean.valueOf(B.getAttribute("Leader")))
				{
					if (file.getConfig("Leader Model").equals("Edge Weight Adder (EWA)"))
					{
						total += B.getEdge(this.id);
					}
					else if (file.getConfig("Leader Model").equals("Support Count Adder"))
					{
						total += B.getSupportCount(agents);						
					}
					else if (file.getConfig("Leader Model").equals("Support Count Multiplier"))
					{
						total *= B.getSupportCount(agents);
					}
					else if (file.getConfig("Leader Model").equals("Support EWA"))
					{
						total += B.getSupportEWA(agents, B.getEdge(this.id));
					}
					else if (file.getConfig("Leader Model").equals("Square (^2)"))
					{
						total *= total;
					}
					else
					{
						total *= 2;
					}
				}

				// Neighbours holding no idea still add their weight, to the third slot, so
				// undecided agents dilute the shares of A and B.
				if (B.getAttribute("Current Idea").equals("A"))
				{
					dist[0] += total;
				}
				else if (B.getAttribute("Current Idea").equals("B"))
				{
					dist[1] += total;
				}
				else
				{
					dist[2] += total;
				}
				sum += total;
			}

			// Dividing by the summed weight makes the three shares add up to 1; for example one
			// unweighted A neighbour and one B leader under the doubling rule give weights 1 and
			// 2, so the result is {1/3, 2/3, 0}. An agent with no incoming edges gets {0, 0, 0}.
			if (sum > 0)
			{
				for(int i=0;i<dist.length;i++)
				{
					dist[i] = dist[i] / sum;
				}
				return dist;
			}
			return dist;
		}

	}

	//////////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////////////
	public class MXFile
	{
		/**
		 * Settings of one simulation under the key names used by tableDump and Load; empty values
		 * are never stored, and getConfig returns "" for a missing key.
		 */
		private Hashtable<String, String> Configs = new Hashtable<String, String>();
		/**
		 * Summed edge strength and edge count; both are reset and refilled by each call to
		 * loadMXAgents and only read back through getStr and getECnt.
		 */
		private double sumStr = 0;
		private int eCnt = 0;
		
		/**
		 * Used by Load, where the Matrix File key comes from the definition line instead of from
		 * this constructor.
		 */
		public MXFile()
		{
						
		}
		
		public MXFile(String fname)
		{
			Configs.put("Matrix File", fname);		
		}
		
		public void setConfig(String k, String v)
		{
			if (Configs.containsKey(k) && v.equals(""))
			{
				Configs.remove(k);
			}
			else if (!v.equals(""))
			{
				Configs.put(k, v);
			}	
		}
		
		public String getConfig(String k)
		{
			if (!Configs.containsKey(k)) return "";
			return Configs.get(k);
		}
		
		public double getStr()
		{
			return sumStr;
		}
		
		public int getECnt()
		{
			return eCnt;
		}
		
		/**
		 * Joins every setting as key=value with commas in between; Hashtable enumeration order is
		 * unspecified, so the order of pairs can vary between saves, which Load does not depend
		 * on.
		 */
		public String asDef()
		{
			String d = "";
			Enumeration<String> keys = Configs.keys();
			while(keys.hasMoreElements())
			{
				String k = keys.nextElement();
				String v = Configs.get(k);
				if (!d.equals("")) d += ",";
				d += k + "=" + v;
			}
			
			return d;
		}
		
		/**
		 * Lays the settings out in the table's column order; missing strings become "", and
		 * missing booleans become false.
		 */
		public Object[] toObject()
		{
			Object [] o = new Object[14];
			o[0] = getConfig("Matrix File");
			o[1] = getConfig("Input Type");
			o[2] = getConfig("Matrix Type");
			o[3] = getConfig("Seed List A");
			o[4] = getConfig("Seed List B");
			o[5] = getConfig("Leader List");
			o[6] = getConfig("Leader Model");
			o[7] = getConfig("Decision Model");
			o[8] = Boolean.valueOf(getConfig("Float Seeds"));
			o[9] = Boolean.valueOf(getConfig("Float Ideas"));
			o[10] = Boolean.valueOf(getConfig("Allow Null"));
			o[11] = Boolean.valueOf(getConfig("Adoption Time"));
			o[12] = Boolean.valueOf(getConfig("Weighted Edges"));
			o[13] = getConfig("Vis Type");
			return o; 
		}
		
		/**
		 * Builds a JUNG graph whose vertex for each agent is its ID, then adds edges by scanning
		 * each pair i < j. List positions are used as vertex IDs, so agent i must sit at position
		 * i. An undirected matrix gets one edge named "i-j" when either direction exists; a
		 * directed one gets "i-j" and "j-i" separately.
		 */
		public Graph<Integer,String> loadMXGraph(ArrayList<Agent> A) throws IOException
		{
			Graph<Integer,String> g = null;
			EdgeType eType = EdgeType.DIRECTED;

			// Configs.get returns null for a missing key, so Matrix Type must already be set;
			// loadMXAgents checks this before the two-argument form runs.
			if (Configs.get("Matrix Type").equals("Directed"))
			{
				g = new DirectedSparseMultigraph<Integer, String>();
			}
			else if (Configs.get("Matrix Type").equals("Undirected"))
			{
				g = new UndirectedSparseGraph<Integer, String>();
				eType = EdgeType.UNDIRECTED;
			}
			else
			{
				throw new IOException("Invalid Matrix Type (" + Configs.get("Matrix Type") + ").  Must be Directed or Undirected.");
			}

			for(int i=0;i<A.size();i++)
			{
				Agent a = A.get(i);
				g.addVertex(a.getID());
			}

			for(int i=0;i<A.size();i++)
			{
				Agent a = A.get(i);
				for(int j=i+1;j<A.size();j++)
				{
					Agent b = A.get(j);
					String name = "";
					
					if ((a.hasEdge(j) || b.hasEdge(i)) && Configs.get("Matrix Type").equals("Undirected"))
					{
						name = i + "-" + j;
						g.addEdge(name, i, j, eType);
					}
					else
					{
						if (a.hasEdge(j))
						{
							name = i + "-" + j;
							g.addEdge(name, i, j, eType);
						}
	
						if (b.hasEdge(i))
						{
							name = j + "-" + i;
							g.addEdge(name, j, i, eType);
						}
					}
				}
			}

			return g;
		}

		/**
		 * Convenience form that reads the agents from the file and builds the graph in one call.
		 */
		public Graph<Integer,String> loadMXGraph() throws Exception
		{
			return loadMXGraph(loadMXAgents());
		}

		public ArrayList<Agent> loadMXAgents() throws Exception
		{			
			// All three keys are checked here so that the Configs.get calls below always find a
			// value.
			if (!Configs.containsKey("Matrix File"))
			{
				throw new IOException("No Matrix File Name Specified.");
			}
			
			if (!Configs.containsKey("Input Type"))
			{
				throw new IOException("Matrix Input Type must be specified.");
			}

			if (!Configs.containsKey("Matrix Type"))
			{
				throw new IOException("Matrix Type must be specified.");
			}

			ArrayList<Agent> A = new ArrayList<Agent>();	
			// Counts start again from zero each time, so loading the same file twice does not add
			// up its edges twice.
			sumStr = 0;
			eCnt = 0;
		
			// Each input type builds a list in which agent k sits at position k; an Input Type
			// that matches none of the four returns the empty list.
			if (Configs.get("Input Type").equals("Jacob's Ladder 12"))
			{
				// external entities and DTDs are not loaded from the input file
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				dbf.setExpandEntityReferences(false);
				DocumentBuilder db = dbf.newDocumentBuilder();
				Document xml = db.parse(new File(Configs.get("Matrix File")));
				NamedNodeMap attrs = null;
				Element root = xml.getDocumentElement();

				// The root element must be JL12; only the first MATRIX child is read, because
				// matrix is set to null after it.
				if (!root.getNodeName().equals("JL12"))
				{
					throw new Exception("Invalid Input XML - Must start with <JL12> tag.");
				}

				Hashtable<Integer, Agent> AG = new Hashtable<Integer, Agent>();
				Node matrix = root.getFirstChild();
				int size = 0;
				while (matrix != null)
				{
					if (matrix.getNodeName().equals("MATRIX"))
					{
						Node mxnode = matrix.getFirstChild();
						while (mxnode != null)
						{
							if (mxnode.getNodeName().equals("NODE"))
							{
								Agent a = new Agent();

								attrs = mxnode.getAttributes();
								for(int k=0;k<attrs.getLength();k++)
								{
									Attr attr = (Attr)attrs.item(k);
									if (attr.getNodeName().equals("id"))
									{
										// IDs in the file start at 1 and are moved down by one, so
										// nodes 1, 2, 3 become agents 0, 1, 2 and size ends as 2,
										// the highest zero-based ID.
										int id = Integer.valueOf(attr.getNodeValue());

										id--;
										a.setID(id);

										if (id > size) size = id;
									}
									else if (attr.getNodeName().equals("label"))
									{
										a.setAttribute("Label", attr.getNodeValue());
									}
								}

								Node nrel = mxnode.getFirstChild();
								while(nrel != null)
								{
									if (nrel.getNodeName().equals("RELATION"))
									{										
										int id = 0;
										double str = 0;

										attrs = nrel.getAttributes();
										for(int k=0;k<attrs.getLength();k++)
										{	
											Attr attr = (Attr)attrs.item(k);
											if (attr.getNodeName().equals("id"))
											{
												id = Integer.valueOf(attr.getNodeValue());
												id--;
											}
											else if (attr.getNodeName().equals("strength"))
											{
												str = Double.valueOf(attr.getNodeValue());
											}
										}
										// Every RELATION is counted and its strength added to the
										// sum, even a strength of zero or less that setEdge does
										// not store.
										eCnt++;
										sumStr += str;
										a.setEdge(id, str);
									}
									nrel = nrel.getNextSibling();
								}
								AG.put(a.getID(), a);
							}
							mxnode = mxnode.getNextSibling();
						}

						// Agents are moved into position order from 0 to the highest ID; a gap in
						// the IDs throws, and a NODE with no id attribute stays under key -1 and
						// is left out.
						for(int i=0;i<=size;i++)
						{
							if (!AG.containsKey(i)) throw new IOException("Invalid Matrix - No Edges defined for node " + i);
							Agent a = AG.get(i);
							A.add(a);
							AG.remove(i);
						}
						matrix = null;
					}
					else
					{
						matrix = matrix.getNextSibling();
					}
				}
				
				// Reached only when no MATRIX element exists, since a MATRIX with no NODE children
				// already fails above on node 0.
				if (A.isEmpty())
				{
					throw new Exception("Invalid JL12 File - No MATRIX found.");
				}
				
				return A;
			}
			else if (Configs.get("Input Type").equals("MS Excel MX"))
			{                
	        		Workbook wb = Workbook.getWorkbook(new File(Configs.get("Matrix File")));
				Sheet[] wbs = wb.getSheets();
				
				if (wbs.length == 0)
				{
					throw new Exception("This Excel File Does not contain any worksheets!");
				}
				else
				{
					int rCnt = wbs[0].getRows();
					int cCnt = wbs[0].getColumns();
					
					// The first sheet must be square; one agent is created per row.
					if (rCnt != cCnt)
					{
						throw new Exception("Spreadsheet (" + wbs[0].getName()  + ") Row and Column Count do not match (R=" + rCnt + ",C=" + cCnt + ").");
					}
					
					for (int j=0;j<rCnt;j++)
					{
						Agent a = new Agent(j);
						A.add(a);
					}

					for (int j=0;j<rCnt;j++)
					{
						Agent a = A.get(j);
						for (int k=0;k<cCnt;k++)
						{
							// jxl's getCell takes the column first, so agent j's edges are read
							// from row j of the first sheet, one entry per column k. An empty or
							// non-numeric cell makes Double.valueOf throw and aborts the load.
							Cell c = wbs[0].getCell(k,j);
							Double str = Double.valueOf(c.getContents());
							// Only positive cells become edges and count toward the edge total and
							// sum.
							if (str > 0)
							{
								a.setEdge(k, str);
								eCnt++;
								sumStr += str;
							}
						}
						A.set(j, a);
					}
				}
				
				wb.close();
				return A;
			}
			else if (Configs.get("Input Type").equals("Delimited MX"))
			{
				// Tab-separated square matrix: the first line fixes the column count and creates
				// that many agents, and line i gives the outgoing edges of agent i - 1.
				BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(Configs.get("Matrix File"))));
				String line = in.readLine();
				int i = 1, size = -1;

				while (line != null)
				{
					String [] row = line.split("\t");

					int rID = i - 1;

					if (i == 1)
					{
						size = row.length;
						for(int j=0;j<size;j++)
						{
							Agent a = new Agent(j);
							A.add(a);
						}
					}

					// Every line must have as many fields as the first; fewer lines than columns
					// leaves the remaining agents with no outgoing edges.
					if (row.length != size)
					{
						in.close();
						throw new IOException("Invalid Row (" + i + ") : Size (" + row.length + ") must be the same size as the previous rows (" + size + ").");
					}

					Agent a = A.get(rID);
					for(int col=0;col<row.length;col++)
					{
						double d = 0;

						try
						{
							d = Double.valueOf(row[col]);
						}
						catch (Exception e)
						{
							in.close();
							throw new IOException("Invalid value row " + i + " column " + (col + 1) + ".");
						}

						// Zero and negative entries are parsed but not stored, so they count
						// neither as edges nor in the strength sum.
						if (d>0)
						{
							a.setEdge(col, d);
							eCnt++;
							sumStr += d;
						}
					}
					A.set(rID, a);
					
					line = in.readLine();
					i++;
				}

				in.close();
				return A;
			}
			else if (Configs.get("Input Type").equals("Delimited Link Pairs"))
			{
				// Each line is ID1, ID2 and an optional strength separated by tabs, meaning an
				// edge from ID1 to ID2 with strength 1.0 when none is given.
				BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(Configs.get("Matrix File"))));
				String line = in.readLine();
				int i = 1, size = 0;
				Hashtable<Integer, Agent> AG = new Hashtable<Integer, Agent>();

				while (line != null)
				{
					String [] row = line.split("\t");
					double str = 1.0;

					try
					{
						if (row.length != 2 && row.length != 3) throw new IOException();

						int aID = Integer.valueOf(row[0]);
						int bID = Integer.valueOf(row[1]);

						if (row.length == 3)
						{
							str = Double.valueOf(row[2]);
						}

						// size tracks the highest ID seen in either column, so every ID up to it
						// must later have at least one outgoing edge.
						if (aID > size) size = aID;
						if (bID > size) size = bID;

						Agent a = null;

						if (AG.containsKey(aID))
						{
							a = AG.get(aID);
						}
						else
						{
							a = new Agent(aID);
						}

						// A repeated pair replaces the stored strength, yet eCnt and sumStr count
						// both lines.
						a.setEdge(bID, str);
						eCnt++;
						sumStr += str;

						AG.put(aID, a);
						
						line = in.readLine();
						i++;
					}
					catch (Exception E)
					{
						in.close();
						throw new IOException("Invalid Row (" + i + ") : Must be ID1(tab)ID2(tab)Strength OR ID1(tab)ID2 where IDs are Positive Integers\nstarting at 0 and the strength is assumed binary (1.0) unless provided.");
					}
				}
				in.close();

				// For example the lines "0 1" and "1 2 0.5" give size 2, but agent 2 never appears
				// first on a line, so the load fails with "No Edges defined for node 2".
				for(i=0;i<=size;i++)
				{
					if (!AG.containsKey(i)) throw new IOException("Invalid Matrix - No Edges defined for node " + i);
					Agent a = AG.get(i);
					A.add(a);
					AG.remove(i);
				}
				
				return A;
			}

			return A;
		}
	}
	//////////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////////////
	private class GraphWindow extends JFrame implements ActionListener
	{
		/**
		 * Built before the window's components because the constructor asks it for the graph
		 * mouse's mode menu.
		 */
		private GraphPanel gp = null;
		/**
		 * The configuration window, shown again whenever this window closes or fails.
		 */
		private Display D = null;
		/**
		 * Window size; the graph panel gets H - 80 and the side panel W - H + 50 wide.
		 */
		private int W = 750, H = 550;

		private JTable DatTable = null;
		private DefaultTableModel datModel = new DefaultTableModel();
		private JScrollPane DatPane = null;

		/**
		 * Row index to editable flag for the data table; rows added without a flag stay read-only,
		 * and the map must be cleared along with the rows, since indexes start again from 0.
		 */
		private Hashtable<Integer, Boolean> EditList = new Hashtable<Integer, Boolean>();

		private JButton nTime = new JButton("Next Time");
		private JButton nSim = new JButton("Next Simulation");
		private JButton nPlay = new JButton("Play Through Simulation");
		
		/**
		 * Fires every 500 ms while playing; its events carry a null action command, which
		 * actionPerformed treats as one time step.
		 */
		private Timer T = new Timer(500, this);

		//////////////////////////////////////////////////////////////////////////////////////////////
		public GraphWindow(ArrayList<MXFile> dl, Display d, String odir) throws Exception
		{
			D = d;
			// Creating the panel loads nothing yet; gp.run() at the end of the constructor loads
			// the first file, so any load error reaches Display's Run handler before this window
			// is shown.
			gp = new GraphPanel(dl, this, H - 80, odir);

			this.setBackground(Color.black);
			this.setForeground(Color.black);
			this.setTitle("Competing Idea Diffusion (CID) ABM");
			this.setResizable(false);
			this.setSize(new Dimension(W, H));
			this.setLocation(new Point(50, 50));
			// The close button is ignored, so the File menu items are the only way back or out,
			// and they close the log file first.
			this.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

			JMenuBar menuBar = new JMenuBar();
			JMenu menu = new JMenu("File");
			menuBar.add(menu);

			JMenuItem menuItem = new JMenuItem("Back to Configuration Window");
			menuItem.setActionCommand("Close"); 
			menuItem.addActionListener(this);
			menu.add(menuItem);

			menuItem = new JMenuItem("Exit Application");
			menuItem.setActionCommand("Exit");
			menuItem.addActionListener(this);
			menu.add(menuItem);
			
			// Reuses the JUNG graph mouse's own menu for switching between transforming and
			// picking modes.
			JMenu modeMenu = gp.getGM().getModeMenu();
			modeMenu.setText("Mouse Mode");
			modeMenu.setIcon(null);
			modeMenu.setPreferredSize(new Dimension(80,20)); 
			menuBar.add(modeMenu);
			
			this.setJMenuBar(menuBar);

			JPanel mp = new JPanel();
			mp.setSize(W, H);
			mp.setPreferredSize(new Dimension(W, H));
			mp.setBackground(bg);
			mp.setForeground(fg);
			mp.setLayout(new GridBagLayout());			
			this.add(mp);
			
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.gridwidth = 1;

			mp.add(gp, c);

			JPanel dp = new JPanel();
			dp.setSize(W - H + 50, H - 80);
			dp.setPreferredSize(new Dimension(W - H + 50, H - 80));
			dp.setBackground(Color.white);
			dp.setForeground(Color.black);
			dp.setLayout(new GridBagLayout());

			c.fill = GridBagConstraints.BOTH;
			c.gridx++;
			mp.add(dp, c);
			c.insets = new Insets(2,2,2,2);
			c.fill = GridBagConstraints.NONE;

			DatTable = new JTable(datModel)
			{
				public boolean isCellEditable(int row, int column)
				{
					if (EditList.containsKey(row))
					{
						return EditList.get(row);
					}
					else
					{
						return false;
					}
				}
			};

			DatTable.setBackground(Color.white);
			DatTable.setForeground(Color.black);
			DatTable.getTableHeader().setReorderingAllowed(false);
			DatTable.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
			DatTable.setRowSelectionAllowed(false);
			DatTable.setColumnSelectionAllowed(false);
			DatTable.setCellSelectionEnabled(false);
			DatTable.setDragEnabled(false);
			DatTable.setShowHorizontalLines(true);
			DatTable.setShowVerticalLines(true);
			DatTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
			DatTable.setFillsViewportHeight(true);

			datModel.addColumn("Variable");
			datModel.addColumn("Value");

			int size[] = {125, 125};

			for (int i = 0;i < size.length;i++)
			{
				TableColumn col = DatTable.getColumnModel().getColumn(i);
				col.setPreferredWidth(size[i]);
			}

			DatPane = new JScrollPane(DatTable);
			DatPane.setSize(new Dimension(W - H + 40, H - 180));
			DatPane.setPreferredSize(new Dimension(W - H + 40, H - 180));

			c.anchor = GridBagConstraints.CENTER;
			c.gridx = 0;
			c.gridy = 0;
			dp.add(DatPane, c);
		
			nTime.addActionListener(this);
			nTime.setActionCommand("Next Time");
			c.gridy++;
			c.anchor = GridBagConstraints.CENTER;
			dp.add(nTime, c);
			
			nSim.addActionListener(this);
			nSim.setActionCommand("Next Simulation"); 
			c.gridy++;
			dp.add(nSim, c);

			nPlay.addActionListener(this);
			nPlay.setActionCommand("Play Through");
			c.gridy++;
			dp.add(nPlay, c);

			gp.run();
			this.setVisible(true);
		}
		//////////////////////////////////////////////////////////////////////////////////////////////
		public void errorMessage(Exception e)
		{
			// Shows the configuration window with the message, then discards this window.
			D.setVisible(true);
			D.displayError("Processing Error", e.getMessage());
			this.dispose();
		}
		//////////////////////////////////////////////////////////////////////////////////////////////
		public void clearDataTable()
		{
			// Clears the editable flags along with the rows so that stale flags do not apply to
			// the new rows that reuse the same indexes.
			EditList.clear();
			while (datModel.getRowCount() > 0)
				datModel.removeRow(0);
		}
		//////////////////////////////////////////////////////////////////////////////////////////////
		public void addTableVariable(String k, String v)
		{
			datModel.addRow(new Object[]{k, v});
		}
		public void addTableVariable(String k, String v, Boolean e)
		{
			// The new row's index is the row count before it is added, so the flag is stored under
			// that index.
			EditList.put(datModel.getRowCount(), e);
			datModel.addRow(new Object[]{k, v});
		}
		//////////////////////////////////////////////////////////////////////////////////////////////
		public void changeTableVariable(String k, String v)
		{
			// Updates the first row whose variable name matches; setting i to the row count ends
			// the loop after that row. A name with no row is ignored.
			for(int i=0;i<datModel.getRowCount();i++)
			{
				String Key = (String)datModel.getValueAt(i, 0);
				if (Key.equals(k))
				{
					datModel.setValueAt(v, i, 1);
					i = datModel.getRowCount();
				}
			}
		}
		//////////////////////////////////////////////////////////////////////////////////////////////
		public void actionPerformed(ActionEvent e)
		{
			// Any exception from a step or a file load stops the timer, reports the error through
			// the configuration window, closes the log file and discards this window.
			try
			{
				if (e.getActionCommand() == null)
				{
					gp.nextTime();	
				}
				else if (e.getActionCommand().equals("Close"))
				{
					// The timer is stopped before disposing so that it does not keep stepping a
					// panel whose window is gone.
					T.stop();
					D.setVisible(true);
					gp.closefile();
					this.dispose();
				}
				else if (e.getActionCommand().equals("Exit"))
				{
					gp.closefile();
					System.exit(0);
				}
				else if (e.getActionCommand().equals("Next Time"))
				{
					gp.nextTime();	
				}
				else if (e.getActionCommand().equals("Next Simulation"))
				{
					gp.nextSim();
				}
				else if (e.getActionCommand().equals("Stop Simulation"))
				{
					// Play and Stop share one button; its action command is switched along with
					// its text so the next click does the opposite.
					nPlay.setText("Play Through Simulation");
					nPlay.setActionCommand("Play Through");
					T.stop();
				}
				else if (e.getActionCommand().equals("Play Through"))
				{
					nPlay.setText("Stop Simulation");
					nPlay.setActionCommand("Stop Simulation");
					T.start();
				}
			}
			catch (Exception E)
			{
				T.stop();
				D.setVisible(true);
				D.displayError("Simulation Error", E.getMessage());
				try
				{
					gp.closefile();
				}
				catch (Exception C)
				{
					D.displayError("Simulation Error", C.getMessage());
				}
				this.dispose();
			}
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private class GraphPanel extends JPanel
	{
		/**
		 * Definitions from tableDump, simulated in list order; idxData is the position of the next
		 * one to load.
		 */
		private ArrayList<MXFile> Data = null;

		private GraphWindow GW = null;

		private int idxData = 0;
		private int Size = 600;
		/**
		 * Current time step, reset to 0 for each newly loaded file.
		 */
		private int cTime = 0;

		/**
		 * nextData makes the next run() load another file; simStep makes it advance one time step.
		 */
		private boolean nextData = true;
		private boolean simStep = false;
		private boolean playThrough = false;

		private VisualizationViewer<Integer, String> Viewer = null;
		private DefaultModalGraphMouse<Integer, String> GM = null;
		/**
		 * Agents of the current file, with agent k at position k; the label and colour
		 * transformers read it on every repaint.
		 */
		private ArrayList<Agent> myA = new ArrayList<Agent>();

		private MXFile curFile = null;

		/**
		 * Log writer for the current file; it stays null when no output directory was chosen.
		 */
		private BufferedWriter ABMOUT = null;		
		private String ODIR = "";

		public GraphPanel(ArrayList<MXFile> dl, GraphWindow g, int size, String odir)
		{
			Data = dl;
			GW = g;
			Size = size;
			ODIR = odir;

			this.setSize(new Dimension(Size, Size));
			this.setLocation(new Point(50, 50));

			// Starts with an empty graph so the viewer can be built before any file is loaded.
			Layout<Integer, String> l = genLayout("Circle", new UndirectedSparseGraph<Integer, String>(), Size);
			l.setSize(new Dimension(Size, Size));

			Viewer = new VisualizationViewer<Integer, String>(l);
			Viewer.setPreferredSize(new Dimension(Size, Size));
			Viewer.setDoubleBuffered(true);
			Viewer.getRenderContext().setVertexLabelTransformer(new ToStringLabeller<Integer>());

			GM = new DefaultModalGraphMouse<Integer, String>();
			Viewer.setGraphMouse(GM);
			GM.setMode(ModalGraphMouse.Mode.TRANSFORMING);
			add(Viewer);

			Transformer<Integer, String> vertexLabel = new Transformer<Integer, String>()
			{
				public String transform(Integer i)
				{
					// Labels show the agent's Label attribute or its ID, followed by its role and
					// idea; for example vertex 4 as a leader and seed holding A reads
					// "4-Leader-Seed-Believes A".
					String Label = String.valueOf(i);

					// The size check covers vertices painted before agents exist or after a
					// smaller file has been loaded.
					if (myA.size() > i)
					{
						Agent a = myA.get(i);
						if (!a.getAttribute("Label").equals(""))
						{
							Label = a.getAttribute("Label");
						}
						if (a.isLeader())
							Label += "-Leader";
						if (a.isSeed())
							Label += "-Seed";
						if (a.hasIdea("A"))
							Label += "-Believes A";
						else if (a.hasIdea("B"))
							Label += "-Believes B";
					}
					return Label;
				}
			};
			Viewer.getRenderContext().setVertexLabelTransformer(vertexLabel);

			Transformer<Integer, Paint> vertexPaint = new Transformer<Integer, Paint>()
			{
				public Paint transform(Integer i)
				{
					// Black for no idea, blue for A, red for B.
					Color C = Color.black;

					if (myA.size() > i)
					{
						Agent a = myA.get(i);
						if (a.hasIdea("A"))
							C = Color.blue;
						else if (a.hasIdea("B"))
							C = Color.red;
					}
					return C;
				}
			};
			Viewer.getRenderContext().setVertexFillPaintTransformer(vertexPaint);

			Viewer.getRenderer().getVertexLabelRenderer().setPosition(Renderer.VertexLabel.Position.CNTR);
			Viewer.getGraphLayout().initialize();
		}

		public DefaultModalGraphMouse<Integer, String> getGM()
		{
			return this.GM;
		}
		
		/**
		 * Picks a layout by Vis Key: Circle, FR or ISOM by name, and Spring for any other key,
		 * including "Spring". Each layout area is twice the panel size.
		 */
		private Layout<Integer, String> genLayout(String VisType, Graph<Integer,String> G, int size)
		{
			Layout<Integer, String> L = null;
			if (VisType.equals("Circle"))
			{
				L = new CircleLayout<Integer, String>(G);
				L.setSize(new Dimension(size * 2, size * 2));
			}
			else if (VisType.equals("FR"))
			{
				FRLayout<Integer, String> l = new FRLayout<Integer, String>(G);
				l.setRepulsionMultiplier(5.0);
				L = l;
				L.setSize(new Dimension(size * 2, size * 2));
			}
			else if (VisType.equals("ISOM"))
			{
				L = new ISOMLayout<Integer, String>(G);
				L.setSize(new Dimension(size * 2, size * 2));
			}
			else	
			{
				SpringLayout<Integer, String> l = new SpringLayout<Integer, String>(G);
				l.setRepulsionRange(500);
				l.setStretch(2.0);
				L = l;
				L.setSize(new Dimension(size * 2, size * 2));
			}
			return L;
		}

		/**
		 * Returns the fraction of all agents holding A, holding B and holding neither; with no
		 * agents the result stays {0, 0, 0}.
		 */
		public double [] currentDistribution()
		{
			double [] dist = {0,0,0};
			double sum = 0;

			for(int i=0;i<myA.size();i++)
			{
				Agent a = myA.get(i);
				if (a.hasIdea("A")) dist[0]++;
				else if (a.hasIdea("B")) dist[1]++;
				else dist[2]++;
				sum++;
			}

			if (sum == 0) return dist;
			
			for(int i=0;i<dist.length;i++)
				dist[i] = dist[i] / sum;

			return dist;
		}

		/**
		 * Loads the next file when nextData is set, then advances one step when simStep is set;
		 * the initial call from GraphWindow does only the load.
		 */
		public void run() throws Exception
		{
			// Once every file has been used, loading is skipped, so Next Simulation has no effect
			// and Next Time keeps stepping the last file.
			if (idxData < Data.size())
			{
				if (nextData)
				{					
					// The previous file's log is closed before the next one is opened, so each
					// simulation gets its own log.
					if (!ODIR.equals("") && ABMOUT != null)
					{
						ABMOUT.close();
					}
					cTime = 0;
					curFile = Data.get(idxData);

					// Loading also refreshes the file's edge count and strength sum shown just
					// below.
					myA = curFile.loadMXAgents();
				
					nextData = false;
					idxData++;
	
					GW.clearDataTable();
					GW.addTableVariable("Matrix File", curFile.getConfig("Matrix File"));
					GW.addTableVariable("Matrix Type", curFile.getConfig("Matrix Type"));
					GW.addTableVariable("Matrix Size", String.valueOf(myA.size())); 
					GW.addTableVariable("Edge Count", String.valueOf(curFile.getECnt()));
					GW.addTableVariable("Sum of Edge Strengths", String.valueOf(curFile.getStr()));
					// Edges divided by agents squared; for example 20 edges among 10 agents give
					// 0.2.
					GW.addTableVariable("Edge Density", String.valueOf((double)curFile.getECnt() / (myA.size() * myA.size())));

					GW.addTableVariable("Seed List A", curFile.getConfig("Seed List A"));
					GW.addTableVariable("Seed List B", curFile.getConfig("Seed List B"));
					GW.addTableVariable("Leader List", curFile.getConfig("Leader List"));
					GW.addTableVariable("Leader Model", curFile.getConfig("Leader Model"));
					GW.addTableVariable("Decision Model", curFile.getConfig("Decision Model"));
					GW.addTableVariable("Float Seeds", curFile.getConfig("Float Seeds"));
					GW.addTableVariable("Float Ideas", curFile.getConfig("Float Ideas"));
					GW.addTableVariable("Allow Null", curFile.getConfig("Allow Null"));
					GW.addTableVariable("Adoption Time", curFile.getConfig("Adoption Time"));
					GW.addTableVariable("Weighted Edges", curFile.getConfig("Weighted Edges"));
					GW.addTableVariable("Visualization Type", curFile.getConfig("Vis Type"));
					GW.addTableVariable("Current Time", String.valueOf(cTime));

					String [] list = null;
					// Leaders are marked before seeds; a leader index past the last agent throws,
					// which ends the simulation with an error.
					if (!curFile.getConfig("Leader List").equals(""))
					{	
						if (curFile.getConfig("Leader List").toLowerCase().equals("all"))
						{
							for(int i=0;i<myA.size();i++)
							{
								Agent a = myA.get(i);
								a.setAttribute("Leader", String.valueOf(true));
							}
						}
						else
						{
							list = curFile.getConfig("Leader List").split(";");
							for(int i=0;i<list.length;i++)
							{
								Agent a = myA.get(Integer.valueOf(list[i]));
								a.setAttribute("Leader", String.valueOf(true));
							}
						}
					}
					
					// Seeds start holding their idea at time 0; B seeds are set after A seeds, and
					// tableDump has already ruled out IDs shared by both lists.
					list = curFile.getConfig("Seed List A").split(";");
					for(int i=0;i<list.length;i++)
					{
						Agent a = myA.get(Integer.valueOf(list[i]));
						a.setAttribute("Seed", "A");
						a.setAttribute("Current Idea", "A");
						a.setAttribute("Idea Time", String.valueOf(cTime));
					}

					list = curFile.getConfig("Seed List B").split(";");
					for(int i=0;i<list.length;i++)
					{
						Agent a = myA.get(Integer.valueOf(list[i]));
						a.setAttribute("Seed", "B");
						a.setAttribute("Current Idea", "B");
						a.setAttribute("Idea Time", String.valueOf(cTime));
					}

					double [] dist = currentDistribution();
					GW.addTableVariable("Idea Saturation A", String.valueOf(dist[0]));
					GW.addTableVariable("Idea Saturation B", String.valueOf(dist[1]));
					GW.addTableVariable("Idea Saturation U", String.valueOf(dist[2]));
								
					// The graph is built from the loaded agents and replaces the viewer's layout,
					// so the starting colours already show the seeds.
					Graph<Integer, String> G = curFile.loadMXGraph(myA);	
					Viewer.setGraphLayout(genLayout(curFile.getConfig("Vis Key"), G, Size));
					
					if (!ODIR.equals(""))
					{
						File tf = new File(curFile.getConfig("Matrix File"));
						String fname = ODIR + File.separator + "simfile_" + tf.getName() + ".abm";
						File f = new File(fname);
						
						// A number is appended until the name is unused, so earlier runs are never
						// overwritten: simfile_m.txt.abm, then simfile_m.txt1.abm,
						// simfile_m.txt2.abm. Path parts are joined with the platform's separator.
						int index = 0;
						while (f.exists())
						{
							index++;
							fname = ODIR + File.separator + "simfile_" + tf.getName() + index + ".abm";
							f = new File(fname);
						}
						
						ABMOUT = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fname)));
						// The log starts with the definition line in Save's format and the
						// saturation at time 0.
						ABMOUT.write("DEF:" + curFile.asDef() + "\n");
						ABMOUT.write("SAT:" + cTime + "\t" + dist[0] + "\t" + dist[1] + "\t" + dist[2] + "\n");
					}
				}

				Viewer.getGraphLayout().initialize();
			}

			// True exactly when simStep is set, so a step happens only through nextTime.
			if (simStep || (playThrough && simStep))
			{
				simStep = false;
				cTime++;
				GW.changeTableVariable("Current Time", String.valueOf(cTime));

				// Choices are collected here and applied only after every agent has decided, so
				// every decision in a step sees the ideas as they were at the start of that step.
				Hashtable<Integer, String> changes = new Hashtable<Integer, String>();
				for(int i=0;i<myA.size();i++)
				{
					Agent a = myA.get(i);

					boolean changeable = true;

					// An agent holding an idea is fixed unless Float Ideas is on, and a seed is
					// fixed unless Float Seeds is on; a seed still holding its idea therefore
					// needs both settings on to change.
					if ((a.hasIdea("A") || a.hasIdea("B")) && !Boolean.valueOf(curFile.getConfig("Float Ideas")))
					{
						changeable = false;
					}
					
					if (a.isSeed() && !Boolean.valueOf(curFile.getConfig("Float Seeds")))
					{
						changeable = false;
					}

					if (changeable)
					{
						if (!ODIR.equals("")) ABMOUT.write("CHK:" + cTime + "\t" + i + "\ttrue\n");
						
						double [] dist = a.ideaDistribution(myA, curFile, cTime);
						int idx = 0;
						
						if (!ODIR.equals("")) ABMOUT.write("DST:" + cTime + "\t" + i + "\t" + dist[0] + "\t" + dist[1] + "\t" + dist[2] + "\n");
						
						if (curFile.getConfig("Decision Model").equals("Follow the Crowd"))
						{
							// Follow the Crowd picks the larger of A and B; a tie between them
							// gives index 2 whether or not Allow Null is on, and otherwise the
							// no-idea share wins only when it is larger and nulls are allowed. For
							// example {0.2, 0.3, 0.5} with Allow Null gives 2, and {0, 0, 0} for
							// an agent without incoming edges gives 2.
							if (dist[1] > dist[0]) idx = 1;
							if (dist[1] == dist[0])
							{
								idx = 2;
							}
							else if (dist[2] > dist[idx] && Boolean.valueOf(curFile.getConfig("Allow Null")))
							{
								idx = 2;
							}		
						}
						else if (curFile.getConfig("Decision Model").equals("50-20 Rule"))
						{
							// 50-20 Rule needs at least half for one idea and at most a fifth for
							// the other; if neither holds and nulls are not allowed, idx stays 0,
							// so {0.4, 0.4, 0.2} then picks A.
							if (dist[0] >= 0.5 && dist[1] <= 0.2)
							{
								idx = 0;
							}
							else if (dist[1] >= 0.5 && dist[0] <= 0.2)
							{
								idx = 1;
							}
							else if (Boolean.valueOf(curFile.getConfig("Allow Null")))
							{
								idx = 2;
							}
						}
						else if (curFile.getConfig("Decision Model").equals("Root for the Underdog"))
						{
							// Root for the Underdog picks the smaller of A and B, and a tie gives
							// index 2. For example {0.6, 0.3, 0.1} first picks B; since 0.1 is
							// below 0.3, Allow Null then moves the choice to 2.
							if (dist[1] < dist[0]) idx = 1;
							if (dist[1] == dist[0])
							{
								idx = 2;
							}
							else if (dist[2] < dist[idx] && Boolean.valueOf(curFile.getConfig("Allow Null")))
							{
								idx = 2;
							}
						}

						if (!ODIR.equals(""))
						{
							ABMOUT.write("CHC:" + cTime + "\t" + i + "\t" + idx + "\t" + dist[idx] + "\n");
						}
						
						// Index 2 stores an empty idea, which setAttribute turns into removing
						// Current Idea, leaving the agent undecided.
						if (idx == 0)
						{
							changes.put(i, "A");
						}
						else if (idx == 1)
						{
							changes.put(i, "B");
						}
						else
						{
							changes.put(i, "");
						}
					}
					else
					{
						if (!ODIR.equals("")) ABMOUT.write("CHK:" + cTime + "\t" + i + "\tfalse\n");
					}
				}

				// Every changeable agent gets its Idea Time reset to the current step, even when
				// it chose the idea it already held, which restarts its adoption-time weight.
				Enumeration<Integer> keys = changes.keys();
				while(keys.hasMoreElements())
				{
					int aid = keys.nextElement();
					Agent a = myA.get(aid);

					a.setAttribute("Current Idea", changes.get(aid));
					a.setAttribute("Idea Time", String.valueOf(cTime));
					
					if (!ODIR.equals("")) ABMOUT.write("SET:" + cTime + "\t" + aid + "\t" + changes.get(aid) + "\n");
				}
				
				// Saturation is recomputed after the changes and written both to the table and,
				// when logging, as a SAT line.
				double [] dist = currentDistribution();
				GW.changeTableVariable("Idea Saturation A", String.valueOf(dist[0]));
				GW.changeTableVariable("Idea Saturation B", String.valueOf(dist[1]));
				GW.changeTableVariable("Idea Saturation U", String.valueOf(dist[2]));
				
				if (!ODIR.equals("")) ABMOUT.write("SAT:" + cTime + "\t" + dist[0] + "\t" + dist[1] + "\t" + dist[2] + "\n");

				// The layout is initialised again so the viewer redraws with the new labels and
				// colours.
				Viewer.getGraphLayout().initialize();
			}
		}

		public void closefile() throws Exception
		{
			// Closes the current log if one was ever opened; nothing happens when no output
			// directory was chosen.
			if (ABMOUT != null)
				ABMOUT.close();
		}
		
		public void nextTime() throws Exception
		{			
			// Sets the step flag that run() reads and clears, so each call advances exactly one
			// time step.
			simStep = true;
			run();
		}

		public void nextSim() throws Exception
		{
			// Requests the next file, clears any pending step, and lets run() do the load.
			nextData = true;
			playThrough = false;
			simStep = false;

			run();
		}
	}
}

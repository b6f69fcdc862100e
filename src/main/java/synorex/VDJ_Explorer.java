/*
 * Plugs a population-level algorithm into the host workspace that opens the VDJ explorer interface
 * instead of computing results. promptForOptions stores the query element in a static field and
 * arms runAgain. invokeAlgorithm then records the output folder, swaps it for a temp directory
 * when it points into the remote file cache, and launches the interface once. Every static
 * accessor that reaches the sample, workspace, groups or parent population reads the stored query
 * element, so they depend on promptForOptions having run. getElement and setElement carry the
 * folder, parameter and flag state across workspace saves.
 */
package synorex;

import com.google.common.io.Files;
import com.treestar.flowjo.application.workspace.Workspace;
import com.treestar.flowjo.core.Group;
import com.treestar.flowjo.core.Sample;
import com.treestar.flowjo.core.nodes.PopNode;
import com.treestar.lib.FJPluginHelper;
import com.treestar.lib.core.ExportFileTypes;
import com.treestar.lib.core.ExternalAlgorithmResults;
import com.treestar.lib.core.PopulationPluginInterface;
import com.treestar.lib.xml.SElement;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.List;

import raldaLor.JFX_Initializer;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

public class VDJ_Explorer implements PopulationPluginInterface {

	// plugin variables
	private final String pluginName = "VDJ_Explorer";
	private final String pluginVersion = "0.1";

	private Icon gIcon = null;

	/**
	 * Shared by all instances and static accessors, and null until promptForOptions is first
	 * called.
	 */
	private static SElement fcmlQueryElementThis;

	// plugin state, saved and restored through the SElement
	private static String tempPluginFolder = "";
	private static boolean pluginIsShowing = false;
	private String sampleParameter = "";
	private static boolean runAgain = false;

	@Override
	public String getName() {
		return pluginName;
	}

	@Override
	public String getVersion() {
		return pluginVersion;
	}

	/**
	 * pluginIsShowing is saved under the key pluginFinalized, and setElement reads it back from
	 * that same key.
	 */
	@Override
	public SElement getElement() {
		SElement result = new SElement(getName());
		result.setString("tempPluginFolder", tempPluginFolder);
		result.setString("sampleParameter", sampleParameter);
		result.setBool("pluginFinalized", pluginIsShowing);
		result.setBool("runAgain", runAgain);
		return result;
	}

	@Override
	public void setElement(SElement savedState) {
		// Current values act as defaults, so keys absent from the saved element leave their fields
		// unchanged.
		tempPluginFolder = savedState.getString("tempPluginFolder", tempPluginFolder);
		sampleParameter = savedState.getString("sampleParameter", sampleParameter);
		pluginIsShowing = savedState.getBool("pluginFinalized", pluginIsShowing);
		runAgain = savedState.getBool("runAgain", runAgain);
	}

	@Override
	public Icon getIcon() {

		// The icon is cached after the first successful load; if the resource is missing, null is
		// returned and loading is retried on the next call.
		if (gIcon == null) {
			// load the icon!
			ClassLoader classLoader = VDJ_Explorer.class.getClassLoader();
			URL url = classLoader.getResource("resources/vdjIconTiny.png");

			if (url != null) {
				gIcon = new ImageIcon(url);
			}
		}

		return gIcon;

	}

	public static void setPluginShowing(boolean showing) {

		pluginIsShowing = showing;

	}

	@Override
	public boolean promptForOptions(SElement fcmlQueryElement, List<String> parameterNames) {

		fcmlQueryElementThis = fcmlQueryElement;
		runAgain = true;

		return true;
	}

	@Override
	public ExternalAlgorithmResults invokeAlgorithm(SElement fcmlQueryElement, File sampleFile, File outputFolder) {

		// Without a preceding promptForOptions, or after a launch has cleared the flag, this
		// returns empty results and does nothing else.
		if(!runAgain) {

			return new ExternalAlgorithmResults();

		}

		tempPluginFolder = outputFolder.getAbsolutePath();

		checkPluginFolder();

		if (!pluginIsShowing) {

			// The outer invokeLater queues a task on the Swing event thread that queues
			// initSwingComponents again, so setup runs after events already pending then;
			// invokeAlgorithm returns without waiting for it.
			SwingUtilities.invokeLater(() -> SwingUtilities.invokeLater(() -> JFX_Initializer.initSwingComponents()));

			System.err.println("blocked");
			pluginIsShowing = true;

			// runAgain is cleared only on launch; when the interface is already showing it stays
			// true, so later calls still refresh the plugin folder.
			runAgain = false;

		}



		return new ExternalAlgorithmResults();
	}

	public static File createTempDirectory() throws IOException
	{
		final File temp;

		temp = File.createTempFile("temp", Long.toString(System.nanoTime()));

		// the temp file must be removed before a directory can take its path
		if(!(temp.delete()))
		{
			throw new IOException("Could not delete temp file: " + temp.getAbsolutePath());
		}

		if(!(temp.mkdir()))
		{
			throw new IOException("Could not create temp directory: " + temp.getAbsolutePath());
		}

		// deleteOnExit removes the directory at JVM exit only if it is empty by then.
		temp.deleteOnExit();

		return (temp);
	}

	/**
	 * Returns the path of a new directory created by Guava's Files.createTempDir.
	 */
	public String rereoutePluginFolder() {

		File file = FJPluginHelper.getPluginOutputFolder(fcmlQueryElementThis, this);
		file = Files.createTempDir();

		System.err.println("N: " + file);

		return file.getAbsolutePath();
	}

	public void checkPluginFolder(){

		if(tempPluginFolder.contains("SeqGeqRemoteFileCache")) {

			System.out.println("p: "+tempPluginFolder);
			tempPluginFolder = rereoutePluginFolder();

		}

	}

	@Override
	public ExportFileTypes useExportFileType() {
		return null;
	}

	@Override
	public List<String> getParameters() {
		return null;
	}

	public static List<Group> getWorkspaceGroups(){

		return FJPluginHelper.getSample(fcmlQueryElementThis).getWorkspace().getGroupMgr().getGroups();

	}

	public static String getSampleGroupName(){

		return FJPluginHelper.getSample(fcmlQueryElementThis).getWorkspace().getGroupMgr().getCurrentGroup().getName();

	}

	public static Group getSampleGroup(){

		return FJPluginHelper.getSample(fcmlQueryElementThis).getWorkspace().getGroupMgr().getCurrentGroup();

	}

	public static PopNode getCurrentPop(){

		return FJPluginHelper.getParentPopNode(fcmlQueryElementThis);

	}

	public static Sample getFJSample(){

		return FJPluginHelper.getSample(fcmlQueryElementThis);

	}

	public static SElement getSampleSElement(){

		return fcmlQueryElementThis;

	}

	public static String getPluginFolderPath() {

		return tempPluginFolder;

	}

	public static File getPluginFolder() {

		return new File(getPluginFolderPath());

	}


	public static Workspace getWorkspace() {

		return FJPluginHelper.getSample(fcmlQueryElementThis).getWorkspace();

	}

	public void setPluginIsShowing(boolean pluginIsShowing) {
		VDJ_Explorer.pluginIsShowing = pluginIsShowing;
	}

	public boolean getPluginIsShowing() {
		return pluginIsShowing;
	}



}

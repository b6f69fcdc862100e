import com.treestar.lib.FJPluginHelper;
import com.treestar.lib.xml.SElement;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import raldaLor.JFX_Initializer;
import raldaLor.VDJ_Main_Controller;
import renlelio.VDJ_Cell;
import synorex.VDJ_Explorer;

/**
 * Test helper that plays the host: opens the plug-in's window the way the host does (through
 * HostExample's workspace), runs code on the JavaFX thread and reaches the controller's private
 * members.
 */
public final class TestHost {

    /**
     * Created by the first open() and then reused, so every window opened later reads the same
     * workspace query.
     */
    static SElement query;

    /** The open window's controller; opens the window as the host does when none is showing. */
    static synchronized VDJ_Main_Controller open() throws Exception {
        if (query == null) {
            query = HostExample.openWorkspace();
        }
        VDJ_Main_Controller shown = JFX_Initializer.root_controller;
        // A window is opened when no controller exists yet or the plug-in reports that none is
        // showing.
        if (shown == null || !new VDJ_Explorer().getPluginIsShowing()) {
            invoke(new VDJ_Explorer(), query);
            long end = System.currentTimeMillis() + 30000;
            // Waits for a controller other than the one seen before, whose initialized flag is
            // true. The flag is read on the JavaFX thread. The loop polls every 100 ms for up to
            // 30 s, and each read can itself wait up to 60 s.
            while (JFX_Initializer.root_controller == shown || !(Boolean) fx(() -> get(JFX_Initializer.root_controller, "initialized"))) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("window did not open");
                }
                Thread.sleep(100);
            }
        }
        return JFX_Initializer.root_controller;
    }

    /** The host's call sequence: promptForOptions, then invokeAlgorithm. */
    static void invoke(VDJ_Explorer plugin, SElement query) {
        // The options must be prompted before the algorithm runs, as the host does.
        plugin.promptForOptions(query, FJPluginHelper.getParameterNames(query));
        plugin.invokeAlgorithm(query, FJPluginHelper.getSample(query).getLocalFileRef(), FJPluginHelper.getPluginOutputFolder(query, plugin));
    }

    /** A new run holding the example's contig cells, with every population switched on. */
    static VDJ_Main_Controller loadedRun() throws Exception {
        VDJ_Main_Controller controller = open();
        // All four steps run in one task, so they keep this order on the JavaFX thread and no
        // other event falls between them.
        fx(() -> {
            call(controller, "resetVDJ", false);
            call(controller, "decodeCSV_10X", new File("example/example_contigs.csv"));
            call(controller, "createPopulationsCheckList");
            return call(controller, "selectAllPopulations", new ActionEvent());
        });
        return controller;
    }

    /** Runs the code on the JavaFX thread and waits for its result. */
    static <T> T fx(Callable<T> code) throws Exception {
        // Must not be called on the JavaFX thread. There it would block the thread that runLater
        // needs, and it would end in a TimeoutException after 60 s.
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(code.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        return result.get(60, TimeUnit.SECONDS);
    }

    /** Calls a method of the target's class (private ones too) whose parameters take the arguments. */
    static Object call(Object target, String name, Object... args) throws Exception {
        // For a controller only the methods declared by VDJ_Main_Controller are searched, even for
        // a subclass. getDeclaredMethods leaves out inherited ones and has no fixed order, so
        // among overloads that both fit, either may be taken.
        for (Method method : VDJ_Main_Controller.class.isInstance(target) ? VDJ_Main_Controller.class.getDeclaredMethods() : target.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && fits(method.getParameterTypes(), args)) {
                method.setAccessible(true);
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static boolean fits(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            // Arguments arrive boxed, so boolean and int are matched through their wrappers.
            // Parameters of other primitive types, such as long or double, never fit.
            Class<?> type = types[i] == boolean.class ? Boolean.class : types[i] == int.class ? Integer.class : types[i];
            // A null argument fits any parameter type.
            if (args[i] != null && !type.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    /** Reads a field of the controller (private ones too). */
    @SuppressWarnings("unchecked")
    static <T> T get(Object target, String name) throws Exception {
        // Reads only fields declared by VDJ_Main_Controller, whatever the target is. A wrong T
        // shows up as a ClassCastException where the result is used.
        Field field = VDJ_Main_Controller.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(target);
    }

    static ObservableList<VDJ_Cell> cells(VDJ_Main_Controller controller) throws Exception {
        return get(controller, "cellList");
    }

    /** The node of the window with this fx:id. */
    static Node node(VDJ_Main_Controller controller, String id) throws Exception {
        Node root = get(controller, "root");
        // Gives null when no node has the id. The root must already be in a scene.
        return root.getScene().lookup("#" + id);
    }

    /** Clicks a control as a person does: its action for buttons that have one, else a mouse click. */
    static void click(Node node) {
        click(node, MouseButton.PRIMARY, 1);
    }

    static void click(Node node, MouseButton button, int count) {
        // Only a primary click on a button with an action handler goes through fire(). Any other
        // click becomes a single synthetic MOUSE_CLICKED event.
        if (node instanceof ButtonBase && ((ButtonBase) node).getOnAction() != null && button == MouseButton.PRIMARY) {
            ((ButtonBase) node).fire();
            return;
        }
        // Only MOUSE_CLICKED is sent, at (0, 0), with no press or release, so handlers for those
        // events do not run. count sets the click count, for example 2 for a double click. The
        // button-down flag matches the button.
        node.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, button, count,
                false, false, false, false, button == MouseButton.PRIMARY, false, button == MouseButton.SECONDARY,
                false, false, true, null));
    }
}

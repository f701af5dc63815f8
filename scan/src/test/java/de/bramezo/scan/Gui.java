package de.bramezo.scan;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import de.bramezo.trizia.ExtensionManager;

/**
 * Works the program's windows as a user would: finds what they show and presses their buttons.
 */
class Gui
{
    private static final long TIMEOUT = 180_000;

    /** Starts the program as its start command does, with the files given. */
    static Future<?> start(String... files)
    {
        return Executors.newSingleThreadExecutor().submit(() ->
        {
            ExtensionManager.main(files);
            return null;
        });
    }

    static <T> T onEdt(Callable<T> call) throws Exception
    {
        FutureTask<T> task = new FutureTask<>(call);
        SwingUtilities.invokeAndWait(task);
        return task.get();
    }

    /** Waits for a showing component of the type that passes the check. */
    static <T extends Component> T waitFor(Class<T> type, Predicate<T> check) throws Exception
    {
        long end = System.currentTimeMillis() + TIMEOUT;
        while(System.currentTimeMillis() < end)
        {
            T found = onEdt(() ->
            {
                for (Window w : Window.getWindows())
                {
                    T t = w.isShowing() ? find(w, type, check) : null;
                    if(t != null)
                        return t;
                }
                return null;
            });
            if(found != null)
                return found;
            Thread.sleep(200);
        }
        throw new AssertionError("No " + type.getSimpleName() + " shows");
    }

    static <T extends Component> T find(Container root, Class<T> type, Predicate<T> check)
    {
        if(type.isInstance(root) && check.test(type.cast(root)))
            return type.cast(root);
        for (Component c : root.getComponents())
        {
            T t = c instanceof Container ? find((Container) c, type, check) : null;
            if(t != null)
                return t;
        }
        return null;
    }

    /** Presses the showing button with the text (or tooltip) in a dialog and gives the dialog. */
    static Window press(String text) throws Exception
    {
        AbstractButton button = waitFor(AbstractButton.class, b -> b.isShowing() && (text.equals(b.getText()) || text.equals(b.getToolTipText()))
                && SwingUtilities.getWindowAncestor(b) instanceof JDialog);
        // A JOptionPane clears its value when its shown event comes, which the thread showing it
        // posts just after the window shows: a click before that would count as closing.
        Thread.sleep(200);
        SwingUtilities.invokeLater(button::doClick);
        return SwingUtilities.getWindowAncestor(button);
    }

    /** Presses the button with the text in a dialog and waits until the dialog has gone. */
    static void click(String text) throws Exception
    {
        close(press(text), false);
    }

    /** Waits for the message dialog that says the text and gives its message. */
    static String message(String text) throws Exception
    {
        return String.valueOf(waitFor(JOptionPane.class, p -> String.valueOf(p.getMessage()).contains(text)).getMessage());
    }

    /** Closes the window, or with false only waits until it has gone. */
    static void close(Window window, boolean close) throws Exception
    {
        if(close)
            SwingUtilities.invokeLater(() -> window.setVisible(false));
        while(onEdt(window::isShowing))
            Thread.sleep(100);
    }
}

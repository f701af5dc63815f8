/*
 * Stand-in for the maker's library de.bramezo.gui, which is not to be had: written from its
 * callers in JScan, with only the members they call.
 */
package de.bramezo.gui.progress;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import de.bramezo.util.progress.ProgressListener;

/**
 * Shows a running progress in a small dialog in the middle of the screen. The dialog does not
 * take the focus. All Swing work is done on the event thread. A progress that has already
 * finished when the event thread comes to show it is not shown, since showing and hiding at once
 * can leave the window on screen.
 */
public class ProgressDialog implements ProgressListener
{
    private static final ProgressDialog DEFAULT = new ProgressDialog();

    private JDialog dialog;
    private JLabel label;
    private JProgressBar bar;
    private volatile boolean running;

    private ProgressDialog()
    {
    }

    public static ProgressDialog getDefaultInstance()
    {
        return DEFAULT;
    }

    @Override
    public void progressStarted(Object source, Object key, int min, int max, String text)
    {
        running = true;
        SwingUtilities.invokeLater(() ->
        {
            if(dialog == null)
            {
                createDialog();
            }
            bar.setMinimum(min);
            bar.setMaximum(max);
            bar.setValue(min);
            label.setText(text);
            dialog.pack();
            dialog.setLocationRelativeTo(null);
            dialog.setVisible(running);
        });
    }

    @Override
    public void progressUpdate(Object source, Object key, int value, String text)
    {
        SwingUtilities.invokeLater(() ->
        {
            bar.setValue(value);
            if(text != null)
            {
                label.setText(text);
            }
        });
    }

    @Override
    public void progressFinished(Object source, Object key)
    {
        running = false;
        SwingUtilities.invokeLater(() -> dialog.setVisible(false));
    }

    private void createDialog()
    {
        dialog = new JDialog((Frame) null, "Bitte warten", false);
        dialog.setFocusableWindowState(false);
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        label = new JLabel();
        bar = new JProgressBar();
        bar.setPreferredSize(new Dimension(300, bar.getPreferredSize().height));
        JPanel p = new JPanel(new BorderLayout(5, 5));
        p.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        p.add(label, BorderLayout.NORTH);
        p.add(bar, BorderLayout.CENTER);
        dialog.setContentPane(p);
    }
}

package FACS;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/** Finds and drives the applets' Swing components from a test. */
public class Gui {
    public static void edt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    /** The first component of a class below c, in depth-first order, or null. */
    public static Component find(Container c, Class cls) {
        for (int i = 0; i < c.getComponentCount(); i++) {
            Component child = c.getComponent(i);
            if (cls.isInstance(child)) {
                return child;
            }
            if (child instanceof Container) {
                Component found = find((Container) child, cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The button with this text below c, or null. */
    public static AbstractButton button(Container c, String text) {
        for (int i = 0; i < c.getComponentCount(); i++) {
            Component child = c.getComponent(i);
            if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())) {
                return (AbstractButton) child;
            }
            if (child instanceof Container) {
                AbstractButton found = button((Container) child, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Waits up to 10 s for a showing dialog with this title. */
    public static Dialog dialog(String title) throws InterruptedException {
        for (int t = 0; t < 100; t++) {
            Window[] ws = Window.getWindows();
            for (int i = 0; i < ws.length; i++) {
                if (ws[i] instanceof Dialog && ws[i].isShowing() && title.equals(((Dialog) ws[i]).getTitle())) {
                    return (Dialog) ws[i];
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog " + title);
    }

    /** Clicks later on the event thread, for a button that opens a modal dialog. */
    public static void clickLater(AbstractButton b) {
        SwingUtilities.invokeLater(() -> b.doClick());
    }
}

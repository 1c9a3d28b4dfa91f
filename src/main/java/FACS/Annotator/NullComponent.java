package FACS.Annotator;

import javax.swing.JComponent;

/** The empty component that each plate tab holds; the plate itself is shown below the tabs.
 */
class NullComponent extends JComponent {
}

/*
 * Shows a toggle button on the left beside one of two components: the abridged component while the
 * toggle is off and the disclosed component while it is on. Every change of the toggle's selection
 * runs one item listener. It swaps the two components in the center of rootPanel, revalidates,
 * tells the DisclosureListener and then packs the nearest enclosing Frame. toggle() and open()
 * only change the selection, so they go through that same listener. The component setters swap in
 * place only when their component is the one currently shown.
 */
package welmevia.downloader.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

@SuppressWarnings("serial")
public class DisclosurePanel extends JPanel {

  final JPanel rootPanel;
  final JToggleButton disclosureToggle;

  private Component abridgedComponent;
  private Component disclosedComponent;
  /**
   * Starts as the no-op listener so the item listener can call it without a null check.
   * setDisclosureListener keeps this true by turning null back into NULL.
   */
  private DisclosureListener disclosureListener = DisclosureListener.NULL;

  public DisclosurePanel() {
    this(null);
  }

  public DisclosurePanel(String borderLabel) {
    // With no components given, two empty JPanels act as the abridged and disclosed content.
    this(new JPanel(), new JPanel(), borderLabel);
  }

  public DisclosurePanel(Component abridgedComponent,
                         Component disclosedComponent) {
    this(abridgedComponent, disclosedComponent, null);
  }

  public DisclosurePanel(Component abridgedComponent,
                         Component disclosedComponent,
                         String borderLabel) {
    super(new BorderLayout());
    rootPanel = new JPanel(new BorderLayout());
    add(rootPanel, BorderLayout.CENTER);
    this.abridgedComponent = abridgedComponent;
    this.disclosedComponent = disclosedComponent;
    disclosureToggle = new JToggleButton();
    disclosureToggle.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
    disclosureToggle.setContentAreaFilled(false);
    disclosureToggle.setFocusPainted(false);
    disclosureToggle.setRequestFocusEnabled(false);
    // Uses the look-and-feel's tree icons: the collapsed icon while unselected and the expanded
    // icon while selected.
    disclosureToggle.setIcon(UIManager.getIcon("Tree.collapsedIcon"));
    disclosureToggle.setSelectedIcon(UIManager.getIcon("Tree.expandedIcon"));
    // The glue below the toggle in a vertical Box keeps the button at the top of the west edge
    // instead of centered against tall content.
    Box innerBox = new Box(BoxLayout.Y_AXIS);
    innerBox.add(disclosureToggle);
    innerBox.add(Box.createGlue());
    rootPanel.add(innerBox, BorderLayout.WEST);
    if (abridgedComponent != null) rootPanel.add(abridgedComponent,
      BorderLayout.CENTER);
    // The spaces on each side keep the title text off the border line.
    if (borderLabel != null) rootPanel.setBorder(new TitledBorder(' ' +
      borderLabel + ' '));
    // ItemListener fires on both selection and deselection, and setSelected only fires it when the
    // state actually changes. The listener is called after the swap and revalidate, before the
    // frame is packed.
    disclosureToggle.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        if (disclosureToggle.isSelected()) {
          // The old component is removed before the new one is added, because a BorderLayout
          // center holds a single component.
          if (DisclosurePanel.this.abridgedComponent != null)
            rootPanel.remove(DisclosurePanel.this.abridgedComponent);
          if (DisclosurePanel.this.disclosedComponent != null)
            rootPanel.add(DisclosurePanel.this.disclosedComponent,
              BorderLayout.CENTER);
          rootPanel.revalidate();
          disclosureListener.disclosureShow(DisclosurePanel.this);
        }
        else {
          if (DisclosurePanel.this.disclosedComponent != null)
            rootPanel.remove(DisclosurePanel.this.disclosedComponent);
          if (DisclosurePanel.this.abridgedComponent != null)
            rootPanel.add(DisclosurePanel.this.abridgedComponent,
              BorderLayout.CENTER);
          rootPanel.revalidate();
          disclosureListener.disclosureHide(DisclosurePanel.this);
        }
        // repack the enclosing frame so it fits the new content
        Component parent = getParent();
        // Walks up the parents to the first Frame only. If the panel sits in a Dialog or has no
        // Frame ancestor, nothing is packed.
        while (parent != null) {
          if (parent instanceof Frame) {
            ((Frame)parent).pack();
            break;
          }
          parent = parent.getParent();
        }
      }
    });
  }

  public void toggle() {
    disclosureToggle.setSelected(!disclosureToggle.isSelected());
  }

  public void open() {
    // Opening an already open panel does not change the selection, so the listener is not called
    // again.
    disclosureToggle.setSelected(true);
  }

  public void setDisclosureListener(DisclosureListener l) {
    if (l == null) l = DisclosureListener.NULL;
    disclosureListener = l;
  }

  public DisclosureListener getDisclosureListener() {
    return disclosureListener;
  }

  public void setAbridgedComponent(Component abridgedComponent) {
    // While collapsed, the abridged component is the one on screen, so it is replaced at once.
    // Otherwise the new one is only stored and appears on the next collapse.
    if (!disclosureToggle.isSelected()) {
      rootPanel.remove(this.abridgedComponent);
      rootPanel.add(abridgedComponent,
        BorderLayout.CENTER);
      rootPanel.revalidate();
    }
    this.abridgedComponent = abridgedComponent;
  }

  public Component getAbridgedComponent() {
    return abridgedComponent;
  }

  public void setDisclosedComponent(Component disclosedComponent) {
    // Mirrors setAbridgedComponent: it swaps immediately only while the panel is open.
    if (disclosureToggle.isSelected()) {
      rootPanel.remove(this.disclosedComponent);
      rootPanel.add(disclosedComponent,
        BorderLayout.CENTER);
      rootPanel.revalidate();
    }
    this.disclosedComponent = disclosedComponent;
  }

  public Component getDisclosedComponent() {
    return disclosedComponent;
  }


  /**
   * Receives disclosureShow after the panel opens and disclosureHide after it closes, in both
   * cases after the content swap.
   */
  interface DisclosureListener {

    public static final DisclosureListener NULL = new DisclosureListener() {
      public void disclosureShow(DisclosurePanel panel) {}
      public void disclosureHide(DisclosurePanel panel) {}
    };

    public void disclosureShow(DisclosurePanel panel);
    public void disclosureHide(DisclosurePanel panel);

  }

}

/*
 * A Swing button that paints its own top-to-bottom gradient background, optionally with rounded
 * corners, and reports a file dropped onto it. Every constructor runs setupDefaultSettings, which
 * gives a grey bordered look, switches the border colour on hover and installs the button as its
 * own drop target. setVisualsFrom copies a TouchObject's flags and colours into fields that
 * paintComponent reads on each repaint. It also sets title, font and icon, sizing font and icon
 * from the button's current width. Dropped files reach the DropListener only after enableDrop has
 * been called.
 */
package app.core.views;

import app.core.objects.TouchObject;
import app.utils.ColorUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.SwingConstants;

/**
 * Implements DropTargetListener itself; setupDefaultSettings registers the instance as both
 * component and listener of its drop target, so drop() below receives every drop on the button.
 */
public class StandardButton extends JButton implements DropTargetListener {
    
    /**
     * Read by paintComponent on every repaint and changed by setVisualsFrom and setRoundedBorders;
     * a rounded button also skips the hover border swaps.
     */
    private boolean hasRoundedBorders = false, hasTransparentBackground = false;
    private boolean acceptsDrop = false;
    /**
     * Gradient endpoints for paintComponent; setupDefaultSettings replaces both with the same
     * grey, giving a flat fill until setVisualsFrom supplies other colours.
     */
    private Color backgroundColor = Color.DARK_GRAY, backgroundEndColor = null;
    private DropListener listener;
    
    /**
     * Callback for drop(): receives the path of the first file in the dropped list and the button
     * it landed on.
     */
    public interface DropListener {
        public void onFileDrop(String filePath, StandardButton sdButton);
    }
    
    public static class Builder {
        private String iconRelativePath = "";
        private String title = "";
        private int iconSizeWidth = 0;
        private int iconSizeHeight = 0;
        private int x = 0;
        private int y = 0;
        private int width = 32;
        private int height = 32;
        
        private ActionListener listener;
        
        public Builder setIcon(String relativeIconPath, int iconWidth, int iconHeight) {
            this.iconRelativePath = relativeIconPath;
            this.iconSizeWidth = iconWidth;
            this.iconSizeHeight = iconHeight;
            return this;
        }
        
        public Builder setBounds(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }
        
        public Builder setActionListener(ActionListener listener) {
            this.listener = listener;
            return this;
        }
        
        public Builder setText(String title) {
            this.title = title;
            return this;
        }
        
        public StandardButton build() {
            return new StandardButton();
        }
    }
    
    public StandardButton() {
        super();
        setupDefaultSettings();
    }
    
    public StandardButton(String text) {
        super(text);
        setupDefaultSettings();
    }
    
    /**
     * The listener is stored before setupDefaultSettings, which does not touch it; drops still
     * need enableDrop before they reach it.
     */
    public StandardButton(String text, DropListener listener) {
        super(text);
        this.listener = listener;
        setupDefaultSettings();
    }
    
    public void setListener(DropListener listener) {
        this.listener = listener;
    }
    
    /**
     * The drop target is always installed, but drop() only inspects events while this flag is
     * true, and it starts false.
     */
    public void enableDrop() {
        acceptsDrop = true;
    }
    
    public void disableDrop() {
        acceptsDrop = false;
    }
    
    public boolean isDropEnabled() {
        return acceptsDrop;
    }
    
    private void setupDefaultSettings() {
        // The only place drop handling is wired: this button is both the component and the
        // listener of the new DropTarget.
        setDropTarget(new DropTarget(this, this));
        setForeground(Color.WHITE);
        setBackground(ColorUtil.GREY1E1E1E);
        backgroundColor = ColorUtil.GREY1E1E1E;
        backgroundEndColor = ColorUtil.GREY1E1E1E;
        setOpaque(true);
        setBorder(javax.swing.BorderFactory.createLineBorder(Color.GRAY, 1));
        setFocusPainted(false);

        // Hover feedback: the line border turns light grey on enter and back to grey on exit;
        // rounded buttons skip both, since setVisualsFrom gives them an empty border.
        this.addMouseListener(new java.awt.event.MouseListener() {

            public void mousePressed(MouseEvent e) {
            }

            public void mouseExited(MouseEvent e) {
                if (! hasRoundedBorders) {
                    ((StandardButton) e.getComponent()).setBorder(javax.swing.BorderFactory.createLineBorder(Color.GRAY, 1));
                }
            }

            public void mouseEntered(MouseEvent e) {
                if (! hasRoundedBorders) {
                    ((javax.swing.JButton) e.getComponent()).setBorder(javax.swing.BorderFactory.createLineBorder(Color.LIGHT_GRAY, 1));
                }
            }

            public void mouseClicked(MouseEvent e) {
            }

            public void mouseReleased(MouseEvent e) {
            }
        });
    }
    
    /**
     * Fills the background itself before letting JButton draw icon and text, so JButton's own
     * content-area fill must be off (setVisualsFrom, setRoundedBorders) or it paints over this
     * fill.
     */
    @Override
    protected void paintComponent(Graphics g) {
        // Paint the background gradient.
        if (!hasTransparentBackground) {
            
            Color start = backgroundColor;
            Color end = backgroundColor;
            // Reference comparison: an end colour that is null or the DARK_GRAY constant itself
            // leaves end equal to start, so the gradient becomes a flat fill.
            if (backgroundEndColor != null && backgroundEndColor != Color.DARK_GRAY) {
                end = backgroundEndColor;
            }

            // Paints on a copy of the Graphics so setPaint does not carry into
            // super.paintComponent; the copy is disposed right after.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setPaint(new GradientPaint(new Point(0, 0), start, new Point(0, getHeight()), end));
            if (hasRoundedBorders) {
                // Arc width and height of 12 give the rounded corners.
                g2.fillRoundRect(0, 0, getWidth(), getHeight(), 12, 12);
            } else {
                g2.fillRect(0, 0, getWidth(), getHeight());
            }
            g2.dispose();
        }
        // Call the superclass to paint the icon and text.
        super.paintComponent(g);
    }
    
    /**
     * Call after the button has its bounds, since every size below derives from the current width.
     * A null TouchObject leaves the button unchanged.
     */
    public void setVisualsFrom(TouchObject touchObject) {
        if (touchObject != null) {
            hasRoundedBorders = touchObject.hasRoundedCorners();
            backgroundColor = touchObject.getBackgroundColor();
            backgroundEndColor = touchObject.getBackgroundEndColor();
            hasTransparentBackground = touchObject.isBackgroundTransparent();
            
            int fullButtonSize = getBounds().width;
            // Icon size and text offset scale with width against 110: width 110 gives a 64-pixel
            // icon and offset 28; width 140 gives 140*64/110 = 81 and 140*28/110 = 35 after
            // integer division.
            int smallImageSize = fullButtonSize * 64 / 110;
            int textOffzet = fullButtonSize * 28 / 110;

            // Set text
            if (fullButtonSize >= 140) {
                // Thresholds are tested from largest down and the first match wins: width 100
                // fails 140 and 110 but passes 90, so it gets 15 pt; anything below 65 gets 9 pt.
                this.setFont(new Font("Arial", Font.PLAIN, 22));
            } else if (fullButtonSize >= 110) {
                this.setFont(new Font("Arial", Font.PLAIN, 17));
            } else if (fullButtonSize >= 90) {
                this.setFont(new Font("Arial", Font.PLAIN, 15));
            } else if (fullButtonSize >= 75) {
                this.setFont(new Font("Arial", Font.PLAIN, 12));
            } else if (fullButtonSize >= 65) {
                this.setFont(new Font("Arial", Font.PLAIN, 11));
            } else {
                this.setFont(new Font("Arial", Font.PLAIN, 9));
            }
            setText(touchObject.getTitle());
            setHorizontalTextPosition(SwingConstants.CENTER);
            
            // Set icon
            Image img = new javax.swing.ImageIcon(touchObject.getImagePath()).getImage();
            // The icon is scaled to a square whatever its aspect ratio. Stretched, it spans the
            // full width with text centred; otherwise it uses the smaller size with text below.
            // The switch below may replace either text position.
            Image newimg;
            if (touchObject.isIconStretched()) {
                newimg = img.getScaledInstance(fullButtonSize, fullButtonSize, Image.SCALE_SMOOTH);
                setVerticalTextPosition(SwingConstants.CENTER);
            } else {
                newimg = img.getScaledInstance(smallImageSize, smallImageSize, Image.SCALE_SMOOTH);
                setVerticalTextPosition(SwingConstants.BOTTOM);
            }
            setIcon(new javax.swing.ImageIcon(newimg));
            // Gap 0 keeps text against the icon; the switch below may make it negative.
            setIconTextGap(0);

            // Text position: 1 = top, 2 = middle, 3 = bottom
            switch(touchObject.getTextPosition()) {
                // Top or bottom text over a stretched icon gets a negative gap of textOffzet,
                // pulling the text back over the icon; width 110 moves it 28 pixels. Unknown codes
                // keep the position set by the stretch branch.
                case 1:
                    setVerticalTextPosition(SwingConstants.TOP);
                    if (touchObject.isIconStretched()) {
                        setIconTextGap(-textOffzet);
                    }
                    break;
                case 2:
                    setVerticalTextPosition(SwingConstants.CENTER);
                    break;
                case 3:
                    setVerticalTextPosition(SwingConstants.BOTTOM);
                    if (touchObject.isIconStretched()) {
                        setIconTextGap(-textOffzet);
                    }
                    break;
                default:
                    // do nothing
                    break;
            }
            setForeground(touchObject.getTextColor());
            
            // Turning off JButton's own opacity and content fill leaves background painting to
            // paintComponent.
            setOpaque(false);
            setContentAreaFilled(false);
            
            // Set background color
            if (touchObject.isBackgroundTransparent()) {
                // A transparent background hides the border as well; paintComponent already skips
                // the fill through hasTransparentBackground.
                setBorderPainted(false);
            } else {
                setBackground(touchObject.getBackgroundColor());
                setBorderPainted(true);
                // Rounded buttons get an empty border so no square line border is drawn around the
                // rounded fill.
                if (hasRoundedBorders) {
                    // hide all the button Border
                    setBorder(BorderFactory.createEmptyBorder());
                }
            }
        }
    }
    
    /**
     * Shifts the position by the deltas and keeps the current size.
     */
    public void addLocationDelta(int deltaX, int deltaY) {
        setBounds(getX() + deltaX, getY() + deltaY, getWidth(), getHeight());
    }
    
    /**
     * Rounded buttons turn off JButton's content-area fill so only the rounded fill from
     * paintComponent shows; square ones turn it back on.
     */
    public void setRoundedBorders(boolean hasRoundedBorders) {
        this.hasRoundedBorders = hasRoundedBorders;
        if (hasRoundedBorders) {
            setContentAreaFilled(false);
        } else {
            setContentAreaFilled(true);
        }
    }
    
    /**
     * The dropTargetListener functions are here,
     * This is used for dropping files on our sdButtons
     */

    @Override
    public void dragEnter(DropTargetDragEvent dtde) {
        
    }

    @Override
    public void dragExit(DropTargetEvent dte) {
        
    }

    @Override
    public void dragOver(DropTargetDragEvent dtde) {
        
    }

    @Override
    public void drop(DropTargetDropEvent event) {
        if (acceptsDrop) {
            boolean accepted = false, completed = false;
            try {
                Transferable tr = event.getTransferable();
                DataFlavor[] flavors = tr.getTransferDataFlavors();
                // Scans the offered flavours for a file list; the first match is accepted as a
                // copy.
                for (int i = 0; i < flavors.length; i++)
                    if (flavors[i].isFlavorJavaFileListType()) {
                        // Say that we accept the drop.
                        event.acceptDrop(DnDConstants.ACTION_COPY);
                        accepted = true;
                        // Get a useful list
                        java.util.List list = (java.util.List) tr.getTransferData(flavors[i]);
                        // Only the first dropped file is reported; any further files are ignored.
                        String file = ((java.io.File) (list.get(0))).getPath();
                        // The drop is completed before the listener runs, so the drag source
                        // learns of success before the listener does its work.
                        event.dropComplete(true);
                        completed = true;
                        // tell our listener about the dropped file.
                        if (listener != null) {
                            listener.onFileDrop(file,this);
                        }
                        // Returning here means the rejection below only runs when no offered
                        // flavour was a file list.
                        return;
                    }
                // no file list among the offered flavors
                System.out.println("Drop failed: " + event);
                event.rejectDrop();
            } catch (Exception e) {
                // Any failure is printed; a drop not yet accepted is rejected, and an accepted
                // drop not yet completed is completed as failed.
                e.printStackTrace();
                if (!accepted) {
                    event.rejectDrop();
                } else if (!completed) {
                    event.dropComplete(false);
                }
            }
        }
    }
    
    @Override
    public void dropActionChanged(DropTargetDragEvent dtde) {
        
    }
}

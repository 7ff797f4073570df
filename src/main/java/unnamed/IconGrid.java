package unnamed;

import javax.microedition.lcdui.Canvas;

public final class IconGrid extends ScrollList {
   

  private String[] labels;

  /** Icon values corresponding to the labels. */
  private String[] values;
  
  /** Icons to be displayed. */
  private SpriteSheet source;
  
  /** Width (in pixels) of the item boxes. */
  private int cellWidth,

  /** Number of columns. */
  columns,

  /** Number of rows. */
  rows,

  /** Currently selected column. */
  selectedColumn;

  public MenuListener listener;
  
  /** 
   * Constructor. Creates the grid based on the available space and the label
   *    list.
   * @param iconList  the icons to be displayed.
   * @param labels  the labels corresponding to the icons.
   * @param values  the icon values corresponding to the labels.
   */
  public IconGrid(SpriteSheet iconList, String[] labels, String[] values) {
    super(null);
    this.source = iconList;
    this.labels = labels;
    this.values = values;
    // Maximal available width
    int availWidth = getWidth() - Widget.scrollbarWidth - 2;
    // Width of a cell
    cellWidth = 5 + iconList.getFrameWidth();
    // Columns are whole cells only, e.g. 120 px available and 16 px icons give 21 px cells and 5
    // columns. A width smaller than one cell gives 0 columns, and the division on the next line
    // then fails.
    columns = availWidth / cellWidth;
    // This is the ceiling of labels / columns, e.g. 12 labels in 5 columns make 3 rows.
    rows = (labels.length + columns - 1) / columns;
    select(0, 0);
  } // IconGrid
      
  protected final boolean pointerPressedAt(int relX) {
    // The column is clamped to the row's labels, so a tap past the last cell of a row selects
    // that row's last label.
    int col = Math.min(Math.max(relX / cellWidth, 0),
        Math.min(columns, labels.length - getSelectedIndex() * columns) - 1);
    select(col, getSelectedIndex());
    return false;
  } // pointerPressedAt

  protected final boolean pointerDraggedAt(int relX) {
    // Ignore
    return false;
  } // pointerDraggedAt

  protected final void paintItem(Graphics g, int index, int top, int width, int bottom) {
    int pos = 2;
    int idx = columns * index;
    final int ICON_COUNT = source.getFrameCount();
    final boolean ACTIVE_ROW = getSelectedIndex() == index;
    // The last row stops at the final label, so trailing cells stay empty.
    for (int col = 0; col < columns && idx < labels.length; col++, idx++) {
      int newPos = pos + cellWidth;
      if (ACTIVE_ROW && col == selectedColumn) {
        // Draw the background box
        if (Theme.rounded) {
          g.setStrokeStyle(0);
          g.setColor((byte) 41);
          g.getGraphics().fillRoundRect(pos, top, cellWidth - 1, bottom - top - 1, 4, 4);
        }
        else {
          int bgColor = Graphics.getColor((byte) 2);
          g.fillGradient(bgColor, Graphics.shade(bgColor, -32), pos, top, cellWidth - 1, bottom - top - 1);
        }
      }
      // Labels beyond the icon count get a selectable cell without an icon.
      if (idx < ICON_COUNT) {
        int iconX = pos + cellWidth / 2;
        int iconY = (top + bottom) / 2;
        g.drawIconCentered(source.getFrame(idx), iconX, iconY);
      }
      if (ACTIVE_ROW && col == selectedColumn) {
        if (Theme.rounded) {
          g.setStrokeStyle(0);
          g.setColor((byte) 13);
          g.getGraphics().drawRoundRect(pos, top, cellWidth - 1, bottom - top - 1, 4, 4);
        }
        else {
          g.setColor((byte) 13);
          g.setStrokeStyle(1);
          g.drawRect(pos, top, cellWidth - 1, bottom - top - 1);
        }
      }
      pos = newPos;
    }
  } // paintItem

  public final String getSelectedValue() {
    // The index is row * columns + column, so values must be at least as long as labels.
    return values[getSelectedIndex() * columns + selectedColumn];
  } // getSelectedValue

  /** Makes a new icon selection.*/
  private final void select(int col, int row) {
    setSelectedIndex(row);
    selectedColumn = col;
    int index = getSelectedIndex() * columns + selectedColumn;
    if (labels.length > index)
      setTitle(labels[index]);
    repaint();
  } // select

  /** A drag onto another row keeps the column on one of its labels, which the title names. */
  protected final void updateTitle() {
    selectedColumn = Math.min(selectedColumn, labels.length - 1 - getSelectedIndex() * columns);
    setTitle(labels[getSelectedIndex() * columns + selectedColumn]);
  } // updateTitle

  protected final int getItemHeight(int rowIdx) {
    return cellWidth;
  } // getItemHeight

  protected final int getItemCount() {
    return rows;
  }

  /** Handles a key event. */
  protected final void handleKey(int keyCode, int navigationCode, int eventType) {
    // Key releases (event type 3) are ignored.
    if (3 == eventType) return;

    switch (Screen.getGameAction(keyCode)) {
    case 0x100000:
      dismiss();
      return;
    case 0x100001:
    case 0x100003:
      hide();
      return;
    }

    boolean dirty = true;
    int newRow = getSelectedIndex();
    int newCol = selectedColumn;

    switch (navigationCode) {
    case 0x10000d:
      dismiss();
      return;
    case 0x100009:
      if (newCol < columns - 1) {
        newCol++;
      }
      else {
        newCol = 0; newRow++;
      }
      // Stepping past the last label wraps around to the first cell.
      if (newCol + newRow * columns >= labels.length) {
        newCol = 0; newRow = 0;
      }
      break;
    case 0x10000a:
      if (newCol != 0) {
        newCol--;
      }
      else {
        newCol = columns - 1; newRow--;
      }
      // Stepping back from the first cell jumps to the last label's column; the row is one past
      // the end and is pulled back by the correction below.
      if (newRow < 0) {
        newCol = (labels.length - 1) % columns;
        newRow = rows;
      }
      break;
    case 0x10000b:
      if (--newRow < 0) {
        newRow = rows - 1;
        // Moving up from the top row wraps to the last row and one column to the left.
        newCol = (newCol == 0 ? Math.min(columns, labels.length) : newCol) - 1;
      }
      break;
    case 0x10000c:
      newRow ++;
      // Moving down past the end of a column continues at the top of the next column, and after
      // the last column at the first.
      if (newCol + newRow * columns >= labels.length) {
        newRow = 0;
        newCol = newCol < Math.min(columns, labels.length) - 1 ? newCol + 1 : 0;
      }
      break;
    default:
      switch (keyCode) {
      case Canvas.KEY_NUM1:
        setSelectedIndex(0);
        break;
      case Canvas.KEY_NUM3:
        moveBy(-getPageSize());
        break;
      case Canvas.KEY_NUM7:
        setSelectedIndex(rows - 1);
        break;
      case Canvas.KEY_NUM9:
        moveBy(getPageSize());
        break;
      default:
        dirty = false;
      }
      newRow = getSelectedIndex();
      break;
    }
    if (dirty) {
      // Make sure there is a selected element
      int index = newCol + newRow * columns;
      // Steps back one row when the cell lies beyond the last label, which also handles the row
      // set one past the end.
      if (labels.length <= index) {
        newRow--;  //index = newCol + newRow * COLS = COLS * (rows-1) + newCol
      }
      select(newCol, newRow);
    }
  } // handleKey

  /** Closes the icon grid. */
  private void dismiss() {  
    // The listener is notified at most once, since it is cleared afterwards; without a listener
    // the grid stays visible.
    if (listener != null) {
      hide();
      listener.menuSelected(null, 0);
    }
    listener = null;
  } // dismiss
  
  protected final void showAbout() {
    Screen.setSoftKeys("k2", null, "u");
  } // showAbout
} // IconGrid

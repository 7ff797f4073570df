package unnamed;

import java.util.Vector;

public final class ItemList implements MenuListener {
   

  /** Registered elements. */
  protected static final Vector items = new Vector();

  /** Menu for selecting an element. */
  private static ListMenu itemMenu = null;
  
  /** Number of elements that are currently shown in itemMenu. */
  private static int itemMenuCount = 0;

  /** Removes an element from the list. */
  public static void remove(Account obj) {
    if (obj == null) return;
    items.removeElement(obj);
  } // remove
  
  /** 
   * Updates the given element (policy 1), all elements except the given one
   * (policy 2) or all elements (policy 3).
   */
  public static void dispatch(Account element, int updatePolicy) {
    Account obj;
    switch (updatePolicy) {
    case 1:
      element.update();
      return;
    case 2:
    case 3:
      for (int i = items.size() - 1; i >= 0; i--) {
        obj = (Account)items.elementAt(i);
        if (updatePolicy == 2 &&
            element == obj) continue;
        obj.update();
      }
      break;
    }
  } // dispatch
  
  /** Adds an element to the list. */
  public static void add(Account obj) {
    // Duplicates are ignored, so each element appears once and indexOf stays stable.
    if (!items.contains(obj)) {
      items.addElement(obj);
    }
  } // add
  
  /** Registers every element that is not yet registered in its group. */
  public static void refreshAll() {
    for (int idx = 0; idx < items.size(); idx++) {
      Account obj = (Account)items.elementAt(idx);
      if (!obj.getGroup().isRegistered(obj)) {
        obj.setEnabled(true);
        obj.getGroup().register(obj);
      }
    }
  } // refreshAll
  
  /** Updates itemMenu. */
  public static void updateMenu() {
    if (itemMenu == null) return;

    // Only elements added since the last update are appended; existing rows just get new text and
    // decorations.
    int idx = itemMenuCount;
    itemMenuCount = items.size();
        
    for (; idx < itemMenuCount; idx++) {
      itemMenu.addItem(((Account)items.elementAt(idx)).getDisplayName(), null, idx);
    }
    
    Dimensions icons[] = new Dimensions[7];
    for (idx = 0; idx < itemMenuCount; idx++) {
      Account obj = (Account)items.elementAt(idx);
      obj.fillDecorations(icons);
      itemMenu.setItemText(idx, obj.getDisplayName(), icons[0]);
    }
    itemMenu.refresh();
  } // updateMenu
  
  public static void rebuildMenu() {
    if (0 == items.size()) return;

    ListMenu menu = new ListMenu();
    int idx = 0, current = -1, firstConnected = -1;
    Account activeClient = App.getCurrent().getAccount();
    
    itemMenuCount = items.size();

    Account obj;
    Dimensions icons[] = new Dimensions[7];     
    for (idx = 0; idx < itemMenuCount; idx++) {
      obj = (Account)items.elementAt(idx);
      obj.fillDecorations(icons);
      menu.addItem(obj.getDisplayName(), icons[0], idx);
      // A connected element takes priority for the initial selection over the currently active
      // one.
      if (firstConnected < 0 && obj.getStatus() > 0) {
        firstConnected = idx;
      }
      if (activeClient == obj)
        current = idx;
    }
    if (firstConnected >= 0) {
      menu.select(firstConnected);
    }
    else if (current >= 0) {
      menu.select(current);
    }
    menu.setListener(new ItemList());
    menu.show();
    // The menu is remembered so updateMenu can keep it in sync until an item is chosen.
    itemMenu = menu;
  } // rebuildMenu
  
  /** 
   * Maps the passed element and returns the assigned id.
   * @param obj the element to map. 
   * @return the id assigned to the passed element.
   */
  public static int indexOf(Account obj) {
    if (obj == null) return 0;
    // The result is 1-based; 0 means null, and an element not in the list also yields 0, since
    // indexOf returns -1.
    return items.indexOf(obj) + 1;
  } // indexOf
  
  /** 
   * Opens the neighbouring element in the given direction.
   * @param obj the start element
   * @param forward the search direction.
   */
  public static void focusNeighbor(Account obj, boolean forward) {
    int idx = items.indexOf(obj);
    if (-1 == idx) return;
    int dir = forward ? 1 : -1;
    // Adding the size before the modulo keeps the index non-negative, e.g. index 0 backward in a
    // list of 3 gives (0 - 1 + 3) % 3 = 2, so the focus wraps around.
    idx = (idx + dir + items.size()) % items.size();
    obj = (Account)items.elementAt(idx);
    if (obj != null) {
      obj.open();
    }
  } // focusNeighbor

  /** Handles an item selection. */
  public final void menuSelected(ListMenu menu, int index) {
    // The menu is dropped before the bounds check, so a cancelled selection also stops later
    // updates.
    itemMenu = null;
    
    if (index < 0 || index >= items.size()) {
      return;
    }
    Account obj = (Account)items.elementAt(index);    
    App.showHome();
    obj.open();
  } // menuSelected
} // ItemList

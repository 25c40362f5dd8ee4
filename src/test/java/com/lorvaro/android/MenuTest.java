/*
 * Drives the app's activity under Robolectric through choosing a location, its menus and
 * categories, an item's options, and adding the item to the cart, with the stub server supplying
 * the catalogs. openMenu, openKioskMenu and openItem build up that state in order. row and tap
 * find rows of the screen's RecyclerView (id table) by their text or by a view id, and settle
 * after each click. The tests then check titles, visible rows, the item total text and fields of
 * the activity, sometimes after editing server.m_data or reading server.log().
 */
package com.lorvaro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * Menus and items: a location's menu, its categories, customising an item and adding it to the
 * cart, from choosing the location as the location screens do.
 */
public class MenuTest extends AppTest
{
    /**
     * Chooses a location as the location list does, and opens the menu when it has arrived
     * (starting the app unless the test has).
     */
    private void openMenu(int iLocationID)
    {
        // Launches only when no activity exists yet, so state a caller set after launching (the
        // kiosk fields in openKioskMenu) survives. Resetting the order data then keeps one test's
        // cart and choices out of the next selection.
        if (activity == null)
            launch();
        activity.doResetOrderData();
        assertTrue(activity.doSelectLocation(iLocationID, 1, true));
        // The menu arrives through the stub server, so this waits for m_oCurrentMenu to be filled
        // before opening the menu screen that shows it.
        waitFor("the menu", () -> activity.m_oCurrentMenu != null);
        activity.doOrderMenu();
        waitForScreen(R.id.order_menu);
    }

    /**
     * Opens the menu as the kiosk of the location's house account, which first asks for the
     * customer's name and phone.
     */
    private void openKioskMenu(int iLocationID)
    {
        launch();
        // Set after launch and before openMenu, which then skips launching because activity is no
        // longer null, so the kiosk fields are in place when the menu opens.
        activity.m_bKioskMode = true;
        activity.m_iHouseAccountSingleLocationID = iLocationID;
        openMenu(iLocationID);
        // The customer-name panel being shown is what marks the kiosk path: it must be answered
        // before the menu is used.
        assertEquals(View.VISIBLE, view(R.id.customer_name).getVisibility());
    }

    /**
     * The row of the screen's list that shows the text (any, when null) and has a view of the id
     * (any, when 0), scrolled into view.
     */
    private View row(String text, int id)
    {
        // Walks the adapter one position at a time. Scrolling and idling the main looper make the
        // RecyclerView bind that position, and a holder is only found once it is bound. Rows that
        // are bound but not VISIBLE are skipped, and the first match in adapter order wins.
        RecyclerView table = (RecyclerView) view(R.id.table);
        for (int i = 0; i < table.getAdapter().getItemCount(); i++)
        {
            table.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView.ViewHolder holder = table.findViewHolderForAdapterPosition(i);
            if (holder != null && holder.itemView.getVisibility() == View.VISIBLE && (text == null || containsText(holder.itemView, text))
                    && (id == 0 || holder.itemView.findViewById(id) != null))
                return holder.itemView;
        }
        // The message carries the screen's description so a failing lookup shows what was on
        // screen instead.
        throw new AssertionError("no row with " + text + "; screen: " + describeScreen());
    }

    private View row(String text)
    {
        return row(text, 0);
    }

    private boolean hasRow(String text)
    {
        // Turns row's AssertionError into false, so a row that is absent is an answer rather than
        // a test failure; this is how the tests check that rows are missing.
        try
        {
            row(text);
            return true;
        }
        catch (AssertionError e)
        {
            return false;
        }
    }

    /**
     * Taps the row's card (or the row), or the view of the id in the row.
     */
    private void tap(String text, int id)
    {
        // row(text, id) only returns a row that holds the id, so findViewById here finds the view
        // rather than returning null.
        row(text, id).findViewById(id).performClick();
        settle();
    }

    private void tap(String text)
    {
        View r = row(text);
        // The click listener sits on the card when the row has one, otherwise on the row itself.
        // Asserting performClick's result makes a row that ignores the tap fail at once.
        View card = r.findViewById(R.id.card);
        assertTrue((card != null ? card : r).performClick());
        settle();
    }

    /**
     * Matches by view id alone (text null), since the instructions row is found by its field
     * rather than by any label.
     */
    private void typeInstructions(String text)
    {
        ((TextView) row(null, R.id.special_instructions).findViewById(R.id.special_instructions)).setText(text);
    }

    private String total()
    {
        return ((TextView) view(R.id.total)).getText().toString();
    }

    /**
     * A null menu or category skips that tap, for locations that open a single menu directly or
     * items listed outside a collapsed category.
     */
    private void openItem(int iLocationID, String menu, String category, String item)
    {
        openMenu(iLocationID);
        if (menu != null)
            tap(menu);
        if (category != null)
            tap(category);
        tap(item);
        waitForScreen(R.id.order_item);
    }

    @Test
    public void menuListOpensTheChosenMenu()
    {
        openMenu(1);

        assertEquals("Select a Menu", ((TextView) view(R.id.title)).getText().toString());
        assertTrue(hasRow("Lunch & Dinner"));
        tap("Breakfast");

        assertEquals("Breakfast", ((TextView) view(R.id.title)).getText().toString());
        assertTrue(hasRow("Pancakes"));
        assertTrue(hasRow("$2.50"));
        assertFalse(hasRow("Classic Burger"));
        // The stub server logs each request; the first one carries lid=1, the location chosen by
        // openMenu(1).
        assertTrue(server.log().get(0).contains("lid=1"));

        // back from a menu of the list goes to the list
        click(R.id.back);
        assertEquals("Select a Menu", ((TextView) view(R.id.title)).getText().toString());
    }

    @Test
    public void singleMenuOpensDirectly()
    {
        openMenu(3);

        assertEquals("Campus Menu", ((TextView) view(R.id.title)).getText().toString());
        assertTrue(hasRow("Bowls"));
        assertTrue(hasRow("Rice Bowl"));
        assertTrue(hasRow("$3.50"));
        // Location 3 offers pick-up and local delivery but not delivery, which gives the count of
        // 2 below.
        assertTrue(activity.m_bPickupAvailable && activity.m_bLocalDeliveryAvailable && !activity.m_bDeliveryAvailable);
        assertEquals(2, activity.getCurrentLocationServicesCount());
    }

    @Test
    public void unknownLocationAnswersMenuError()
    {
        launch();
        // Location 99 is unknown to the stub server, so no menu comes back. The test waits for the
        // progress view to hide instead, then expects the app to be back on the first-time home
        // screen.
        activity.doSelectLocation(99, 1, true);
        waitFor("the answer", () -> activity.m_progress.getVisibility() != View.VISIBLE);

        assertNull(activity.m_oCurrentMenu);
        assertEquals(R.id.first_time_home, destination());
    }

    @Test
    public void collapsedCategoriesExpandAndCollapse()
    {
        openMenu(1);
        tap("Lunch & Dinner");
        assertTrue(hasRow("Burgers"));
        assertFalse(hasRow("Classic Burger"));

        tap("Burgers");
        assertTrue(hasRow("Classic Burger"));
        assertFalse(hasRow("Lemonade"));

        tap("Burgers");
        assertFalse(hasRow("Classic Burger"));
    }

    @Test
    public void collapsedMenuAfterAnotherMenuOpensItsCategories()
    {
        openMenu(1);
        tap("Breakfast");
        click(R.id.back);
        tap("Lunch & Dinner");

        tap("Burgers");
        assertTrue(hasRow("Classic Burger"));
    }

    @Test
    public void hiddenItemsRowShowsTheNextItem() throws Exception
    {
        // the Breakfast Sandwich is hidden; its row is used again for the Classic Burger
        server.m_data.getJSONObject("menu_catalogs").getJSONObject("1").getJSONArray("categories").getJSONObject(0)
                .getJSONArray("items").getJSONObject(0).put("hidden", true);
        // The catalog is edited before openMenu so the hidden flag is already in the menu fetched
        // when the location is chosen.
        openMenu(1);
        tap("Breakfast");
        assertFalse(hasRow("Breakfast Sandwich"));

        click(R.id.back);
        tap("Lunch & Dinner");
        tap("Burgers");
        assertTrue(hasRow("Classic Burger"));
    }

    @Test
    public void kioskWithoutDineInOrdersForPickUp()
    {
        // Campus Grill has pick-up but no dine-in, so the to-go box is not offered
        openKioskMenu(3);
        // The phone is typed with spaces and kept as digits only: "217 555 0123" becomes
        // "2175550123".
        type(R.id.name, "Ann B");
        type(R.id.phone, "217 555 0123");
        click(R.id.button_continue_customer_name);

        assertEquals(View.GONE, view(R.id.customer_name).getVisibility());
        // Order type 0 with pick-up type 0 is ordinary pick-up, chosen because this location has
        // no dine-in.
        assertEquals(0, activity.m_iCurrentOrderType);
        assertEquals(0, activity.m_iCurrentPickupType);
        assertEquals("2175550123", activity.m_strOrderPhone);
    }

    @Test
    public void kioskAsksForTheNameAgainAfterAnEmptyOne()
    {
        openKioskMenu(3);
        // Continuing with no name is refused with a dialog. After cancelling, reopening the menu
        // must ask for the name again.
        click(R.id.button_continue_customer_name);
        assertEquals("Please enter a name to identify your order. First name and last initial is good.", dialogMessage());

        click(R.id.button_cancel_customer_name);
        activity.doOrderMenu();
        waitForScreen(R.id.order_menu);
        assertEquals(View.VISIBLE, view(R.id.customer_name).getVisibility());
    }

    @Test
    public void backFromItemShowsTheMenuAsItWas()
    {
        openItem(1, "Lunch & Dinner", "Burgers", "Classic Burger");
        click(R.id.back);
        waitForScreen(R.id.order_menu);

        assertEquals("Lunch & Dinner", ((TextView) view(R.id.title)).getText().toString());
        assertFalse(hasRow("Classic Burger"));
        tap("Burgers");
        assertTrue(hasRow("Classic Burger"));
    }

    @Test
    public void itemOpensWithImageNameSizeAndOptions()
    {
        openItem(1, "Lunch & Dinner", "Burgers", "Classic Burger");

        // row returns the holder's itemView, so the image row's own id being R.id.image shows the
        // image is a row of its own.
        assertEquals(R.id.image, row(null, R.id.image).getId());
        assertTrue(hasRow("Classic Burger"));
        assertTrue(hasRow("Single ($8.50)"));
        assertTrue(hasRow("American"));
        assertTrue(hasRow("1 patties"));
        assertTrue(hasRow("Please select"));
        assertEquals("Item Total: $8.50", total());
    }

    @Test
    public void choosingSizeChangesPrice()
    {
        // Coffee opens at Small for $2.50; choosing Large replaces the size price, giving $3.25,
        // rather than adding to it.
        openItem(1, "Breakfast", null, "Coffee");
        assertEquals("Item Total: $2.50", total());

        tap("Small");
        waitForScreen(R.id.order_item_selection);
        waitForControls();
        assertEquals("Size", ((TextView) view(R.id.title)).getText().toString());
        tap("Large ($3.25)");

        waitForScreen(R.id.order_item);
        assertEquals("Item Total: $3.25", total());
        assertTrue(hasRow("Large ($3.25)"));
    }

    @Test
    public void numericIngredientGoesUpAndDown()
    {
        openItem(1, "Breakfast", null, "Coffee");

        // Each shot adds $0.75: two shots give 2.50 + 1.50 = $4.00, and one less gives $3.25.
        tap("Extra Shot", R.id.plus);
        assertTrue(hasRow("1 shots (+$0.75)"));
        tap("Extra Shot", R.id.plus);
        assertEquals("Item Total: $4.00", total());
        tap("Extra Shot", R.id.minus);
        assertEquals("Item Total: $3.25", total());
        assertTrue(hasRow("1 shots (+$0.75)"));
    }

    @Test
    public void numericChargesUnitsAboveDefaultPerGroup()
    {
        openItem(1, "Lunch & Dinner", "Burgers", "Classic Burger");

        // one patty is included, each more costs $2.00
        tap("patties", R.id.plus);
        assertEquals("Item Total: $10.50", total());

        // sugar costs $0.25 for each 3 begun
        click(R.id.back);
        waitForScreen(R.id.order_menu);
        click(R.id.back);
        tap("Breakfast");
        tap("Coffee");
        waitForScreen(R.id.order_item);
        // Four units of sugar begin two groups of three (3 + 1), so 2 × $0.25 = $0.50 is added to
        // the $2.50 coffee, giving $3.00.
        for (int i = 0; i < 4; i++)
            tap("Sugar", R.id.plus);
        assertEquals("Item Total: $3.00", total());
    }

    @Test
    public void optionAndSelectionChangeTotal()
    {
        openItem(1, "Breakfast", null, "Coffee");

        // Whipped Cream adds $0.50 ($3.00), Oat Milk instead of the default Whole adds $0.75
        // ($3.75), and unchecking the cream takes the $0.50 back off ($3.25).
        tap("Whipped Cream", R.id.checkbox);
        assertEquals("Item Total: $3.00", total());
        assertTrue(hasRow("Whipped Cream (+$0.50)"));

        tap("Milk");
        waitForScreen(R.id.order_item_selection);
        waitForControls();
        // Whole is the default, so there is no "None"
        assertFalse(hasRow("None"));
        tap("Oat Milk (+$0.75)");

        waitForScreen(R.id.order_item);
        assertTrue(hasRow("Oat Milk"));
        assertEquals("Item Total: $3.75", total());

        tap("Whipped Cream", R.id.checkbox);
        assertEquals("Item Total: $3.25", total());
    }

    @Test
    public void selectionWithoutDefaultCanBeCleared()
    {
        openItem(1, "Lunch & Dinner", "Burgers", "Veggie Burger");
        tap("Cheese");
        waitForScreen(R.id.order_item_selection);
        waitForControls();
        // With no default and nothing chosen, "None" is not offered. Once Swiss is picked (9.00 +
        // 0.75 = $9.75), "None" appears and clears the choice back to $9.00.
        assertFalse(hasRow("None"));
        tap("Swiss (+$0.75)");
        waitForScreen(R.id.order_item);
        assertEquals("Item Total: $9.75", total());

        tap("Cheese");
        waitForScreen(R.id.order_item_selection);
        waitForControls();
        tap("None");
        waitForScreen(R.id.order_item);
        assertEquals("Item Total: $9.00", total());
    }

    @Test
    public void groupRefusesAboveMaximumAndBelowMinimum()
    {
        openItem(1, "Lunch & Dinner", "Burgers", "Classic Burger");

        // Adding while a required group is short is refused before the group screen is ever
        // opened.
        click(R.id.button_order_item_add);
        assertEquals("You haven't selected enough options for this item!", dialogMessage());

        tap("Extras");
        waitForScreen(R.id.order_item_group);
        assertEquals("Extras", ((TextView) view(R.id.title)).getText().toString());
        click(R.id.ok);
        // OK on the group with nothing picked is refused, so the group needs at least one pick.
        assertEquals("Please select 1 more!", dialogMessage());

        tap("Lettuce", R.id.checkbox);
        tap("Bacon", R.id.checkbox);
        tap("Avocado", R.id.checkbox);
        // A third pick is refused, so the group allows two. The refused ingredient, 205, stays at
        // 0.
        assertEquals("You've reached the maximum number selected!", dialogMessage());
        assertEquals(0, activity.getIngredientValue(205));

        click(R.id.ok);
        waitForScreen(R.id.order_item);
        assertTrue(hasRow("Lettuce, Bacon"));
        // Lettuce and Bacon together add $1.50 to the $8.50 burger.
        assertEquals("Item Total: $10.00", total());
    }

    @Test
    public void addPutsItemInCartWithBanner()
    {
        openItem(1, "Breakfast", null, "Coffee");
        typeInstructions("Extra hot");
        click(R.id.button_order_item_add);

        waitForScreen(R.id.order_menu);
        // The banner joins the item name and the added message with a newline; the checkout button
        // text likewise joins its label and the item count.
        assertTrue(visibleTexts().contains("Coffee \nItem Added to Your Order"));
        assertTrue(visibleTexts().contains("VIEW MY ORDER\nItems in order: 1"));
        assertEquals(1, activity.getCartItemCount());

        JSONObject cartItem = activity.m_arrayCart.optJSONObject(0);
        assertEquals("Extra hot", cartItem.optString("instructions"));
        // The cart entry keeps the base price of the defaults, and its description lists the
        // default choices in order, "Small, Whole".
        assertEquals(2.50, cartItem.optDouble("item_price"), 0.001);
        assertEquals("Small, Whole", cartItem.optString("description"));
        assertEquals(1, activity.m_oOrder.optJSONArray("items").length());
    }

    @Test
    public void editingCartItemKeepsChoicesAndSavesBack()
    {
        openItem(1, "Breakfast", null, "Coffee");
        tap("Extra Shot", R.id.plus);
        typeInstructions("No lid");
        click(R.id.button_order_item_add);
        waitForScreen(R.id.order_menu);

        // as the order screen opens a cart item
        activity.m_iSelectedCartItemIndex = 0;
        activity.doSelectItem(103, true);
        waitForScreen(R.id.order_item);
        assertTrue(visibleTexts().contains("Save Changes"));
        assertTrue(hasRow("1 shots (+$0.75)"));
        assertTrue(hasRow("No lid"));

        tap("Extra Shot", R.id.plus);
        click(R.id.button_order_item_add);
        waitForScreen(R.id.order);
        assertEquals(1, activity.getCartItemCount());
        assertEquals(4.00, activity.m_arrayCart.optJSONObject(0).optDouble("item_price"), 0.001);
    }

    @Test
    public void browseOnlyLocationRefusesToAdd()
    {
        // A browse-only location shows its message box as soon as the menu opens; it is hidden so
        // the taps reach the list.
        openMenu(4);
        assertEquals("Browsing Menu", ((TextView) activity.findViewById(R.id.message_box_title)).getText().toString());
        activity.m_message_box.setVisibility(View.GONE);

        tap("Fish & Chips");
        waitForScreen(R.id.order_item);
        click(R.id.button_order_item_add);
        assertEquals("This location has temporarily disabled ordering.", ((TextView) activity.findViewById(R.id.message_box_text)).getText().toString());
        assertEquals(0, activity.getCartItemCount());
    }

    @Test
    public void shippingOnlyItemRefusedForOtherOrderTypes()
    {
        // The Take Home item can be opened and priced, but adding it is refused for the current
        // order type and the cart stays empty.
        openItem(1, "Lunch & Dinner", "Take Home", "Coffee Beans");
        assertEquals("Item Total: $14.00", total());
        click(R.id.button_order_item_add);
        assertEquals("This item can only be ordered for shipping.", ((TextView) activity.findViewById(R.id.message_box_text)).getText().toString());
        assertEquals(0, activity.getCartItemCount());
    }

    @Test
    public void checkoutNeedsItems()
    {
        openMenu(3);
        // Checkout with an empty cart only toasts and leaves the menu as the destination. With one
        // item added, it goes on to the order screen.
        click(R.id.checkout);
        assertEquals("There are no items in your cart!", ShadowToast.getTextOfLatestToast());
        assertEquals(R.id.order_menu, destination());

        tap("Fries");
        waitForScreen(R.id.order_item);
        click(R.id.button_order_item_add);
        waitForScreen(R.id.order_menu);
        click(R.id.checkout);
        waitForScreen(R.id.order);
    }
}

package com.lorvaro.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * The stub server's commands for payments (see StubServer): the user's saved cards (kept as type,
 * last four digits and expiry, never the whole number), gift cards of data.json linked to users
 * with their balances, prepaid and meal plan balances with funds added by preload, and placing an
 * order, which checks it, computes its totals again, charges it and stores it in state("orders").
 * Every answer of a user's request carries the user's wallet (see wallet).
 */
class PaymentCommands
{
    static final DateTimeFormatter SQL = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** pickup types placed for as soon as possible: the location must be open now */
    private static final int[] ASAP_TYPES = {0, 1, 3, 8, 9, 11, 13};

    static void register(StubServer server)
    {
        // pw: the user's wallet
        server.register("pw", r -> wallet(server, r.uid, new JSONObject()));

        // pa: type, name, number, month, year (4 digits), ccv -> payment_id
        server.register("pa", r -> addCard(server, r));

        // pr: id -> the card is forgotten
        server.register("pr", r ->
        {
            JSONArray cards = server.state("payment_methods");
            for (int i = cards.length() - 1; i >= 0; i--)
            {
                JSONObject card = cards.getJSONObject(i);
                if (card.getInt("id") == r.intParam("id", 0) && card.getInt("uid") == r.uid)
                    cards.remove(i);
            }
            return wallet(server, r.uid, new JSONObject().put("success", true));
        });

        // ga: number -> card_id; the gift card of data.json is linked to the user
        server.register("ga", r ->
        {
            if (r.uid <= 0)
                return StubServer.error("Please sign in to add a gift card.");
            String strNumber = r.param("number") == null ? "" : r.param("number").replaceAll("[\\s-]", "");
            JSONArray giftCards = server.m_data.getJSONArray("gift_cards");
            for (int i = 0; i < giftCards.length(); i++)
            {
                JSONObject card = giftCards.getJSONObject(i);
                if (!card.getString("number").equals(strNumber))
                    continue;
                if (card.optInt("uid", r.uid) != r.uid)
                    return StubServer.error("This gift card has already been added to another account.");
                card.put("uid", r.uid);
                return wallet(server, r.uid, new JSONObject().put("card_id", String.valueOf(card.getInt("id"))));
            }
            return StubServer.error("This gift card number was not found.");
        });

        // gd: id -> the gift card is no longer linked to the user
        server.register("gd", r ->
        {
            JSONObject card = StubServer.findByID(server.m_data.getJSONArray("gift_cards"), r.intParam("id", 0));
            if (card != null && card.optInt("uid", 0) == r.uid)
                card.remove("uid");
            return wallet(server, r.uid, new JSONObject().put("success", true));
        });

        // pl: amount, pid (saved card), type (0 prepaid, 2 meal plan), time -> order_id of the
        // purchase
        server.register("pl", r -> preload(server, r));

        // po: place an order (see placeOrder) -> order_id and the stored order
        server.register("po", r -> placeOrder(server, r));
    }

    // ---------------------------------------------------------------------------------------
    // wallet

    /**
     * Adds to the reply the user's saved cards ("payment_methods": id, type, last_four, month,
     * year), the entries of "gift_cards" (type 0 prepaid balance, 1 a linked gift card, 2 the meal
     * plan; each with id, balance, and number and note for gift cards) and "meal_plan", the name of
     * the user's meal plan ("" for none).
     */
    static JSONObject wallet(StubServer server, int uid, JSONObject reply) throws Exception
    {
        JSONArray methods = new JSONArray();
        JSONArray cards = server.state("payment_methods");
        for (int i = 0; i < cards.length(); i++)
        {
            JSONObject card = cards.getJSONObject(i);
            if (card.getInt("uid") == uid)
                methods.put(new JSONObject(card.toString()).put("id", card.getInt("id")));
        }

        JSONArray entries = new JSONArray();
        entries.put(new JSONObject().put("type", 0).put("id", "prepaid").put("balance", balance(server, uid, 0).getDouble("balance")));
        JSONArray giftCards = server.m_data.getJSONArray("gift_cards");
        for (int i = 0; i < giftCards.length(); i++)
        {
            JSONObject card = giftCards.getJSONObject(i);
            if (card.optInt("uid", 0) == uid && uid > 0)
                entries.put(new JSONObject().put("type", 1).put("id", String.valueOf(card.getInt("id")))
                        .put("number", card.getString("number")).put("note", card.optString("note"))
                        .put("balance", card.getDouble("balance")));
        }
        JSONObject plan = mealPlan(server, uid);
        if (plan != null)
            entries.put(new JSONObject().put("type", 2).put("id", "meal_plan").put("balance", balance(server, uid, 2).getDouble("balance")));

        return reply.put("payment_methods", methods).put("gift_cards", entries)
                .put("meal_plan", plan == null ? "" : plan.getString("name"));
    }

    /**
     * The meal plan of data.json "meal_plans" whose e-mail domain is the user's, or null.
     */
    private static JSONObject mealPlan(StubServer server, int uid)
    {
        JSONObject user = StubServer.findByID(server.state("users"), uid);
        JSONArray plans = server.m_data.optJSONArray("meal_plans");
        for (int i = 0; user != null && plans != null && i < plans.length(); i++)
        {
            if (user.optString("email").toLowerCase(Locale.US).endsWith("@" + plans.optJSONObject(i).optString("email_domain")))
                return plans.optJSONObject(i);
        }
        return null;
    }

    /**
     * The user's balance record of that type (0 prepaid, 2 meal plan), created empty.
     */
    private static JSONObject balance(StubServer server, int uid, int type) throws Exception
    {
        JSONArray balances = server.state("balances");
        for (int i = 0; i < balances.length(); i++)
        {
            JSONObject b = balances.getJSONObject(i);
            if (b.getInt("uid") == uid && b.getInt("type") == type)
                return b;
        }
        JSONObject b = new JSONObject().put("uid", uid).put("type", type).put("balance", 0.0);
        if (uid > 0)
            balances.put(b);
        return b;
    }

    // ---------------------------------------------------------------------------------------
    // cards

    /**
     * The card type from the number's prefix: 1 AmEx, 2 Visa, 3 MasterCard, 4 Discover, 0 other.
     */
    static int cardType(String strNumber)
    {
        if (strNumber.startsWith("4"))
            return 2;
        if (strNumber.startsWith("34") || strNumber.startsWith("37"))
            return 1;
        int iSix = strNumber.length() >= 6 ? Integer.parseInt(strNumber.substring(0, 6)) : 0;
        int iThree = strNumber.length() >= 3 ? Integer.parseInt(strNumber.substring(0, 3)) : 0;
        if (strNumber.startsWith("6011") || strNumber.startsWith("65") || (iSix >= 622126 && iSix <= 622925) || (iThree >= 644 && iThree <= 649))
            return 4;
        int iTwo = strNumber.length() >= 2 ? Integer.parseInt(strNumber.substring(0, 2)) : 0;
        return (iTwo >= 50 && iTwo <= 55) ? 3 : 0;
    }

    /**
     * The check digit rule card numbers follow (every second digit from the right doubled).
     */
    private static boolean luhn(String strNumber)
    {
        int iSum = 0;
        for (int i = 0; i < strNumber.length(); i++)
        {
            int d = strNumber.charAt(strNumber.length() - 1 - i) - '0';
            if (i % 2 == 1)
                d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            iSum += d;
        }
        return iSum % 10 == 0;
    }

    private static boolean expired(int iMonth, int iYear)
    {
        LocalDateTime now = LocalDateTime.now();
        return iYear * 12 + iMonth < now.getYear() * 12 + now.getMonthValue();
    }

    private static JSONObject addCard(StubServer server, StubServer.Request r) throws Exception
    {
        if (r.uid <= 0)
            return StubServer.error("Please sign in to add a payment method.");
        String strNumber = r.param("number") == null ? "" : r.param("number").replaceAll("[\\s-]", "");
        if (!strNumber.matches("[0-9]{13,19}") || !luhn(strNumber))
            return StubServer.error("The card number is invalid.");
        int iMonth = r.intParam("month", 0);
        int iYear = r.intParam("year", 0);
        if (iMonth < 1 || iMonth > 12)
            return StubServer.error("Expiration month is invalid.");
        if (expired(iMonth, iYear))
            return StubServer.error("This card has expired.");
        if (r.param("ccv") == null || !r.param("ccv").matches("[0-9]{3,4}"))
            return StubServer.error("The security code is invalid.");
        if (r.param("name") == null || r.param("name").trim().isEmpty())
            return StubServer.error("Please enter the name on the card.");

        JSONArray cards = server.state("payment_methods");
        int id = StubServer.nextID(cards);
        cards.put(new JSONObject().put("id", id).put("uid", r.uid).put("type", cardType(strNumber))
                .put("name", r.param("name").trim()).put("last_four", strNumber.substring(strNumber.length() - 4))
                .put("month", iMonth).put("year", iYear));
        return wallet(server, r.uid, new JSONObject().put("payment_id", id));
    }

    /**
     * The user's saved card of that id when it can be charged, else the reason as an error.
     */
    private static JSONObject chargeableCard(StubServer server, int uid, int id) throws Exception
    {
        JSONObject card = StubServer.findByID(server.state("payment_methods"), id);
        if (card == null || card.getInt("uid") != uid)
            return StubServer.error("The selected payment method was not found.");
        if (expired(card.getInt("month"), card.getInt("year")))
            return StubServer.error("The selected card has expired.");
        return card;
    }

    private static void charge(StubServer server, int uid, String strMethod, double dAmount, String strFor) throws Exception
    {
        server.state("charges").put(new JSONObject().put("uid", uid).put("method", strMethod)
                .put("amount", round2(dAmount)).put("for", strFor).put("date", LocalDateTime.now().format(SQL)));
    }

    private static JSONObject preload(StubServer server, StubServer.Request r) throws Exception
    {
        if (r.uid <= 0)
            return StubServer.error("Please sign in to add funds.");
        double dAmount = r.doubleParam("amount", 0);
        if (dAmount <= 0)
            return StubServer.error("Please select an amount to add to your balance.");
        int iType = r.intParam("type", 0);
        if (iType == 2 && mealPlan(server, r.uid) == null)
            return StubServer.error("Your account has no meal plan.");
        JSONObject card = chargeableCard(server, r.uid, r.intParam("pid", 0));
        if (card.has("error"))
            return card;

        JSONArray preloads = server.state("preloads");
        int id = StubServer.nextID(preloads);
        preloads.put(new JSONObject().put("id", id).put("uid", r.uid).put("type", iType).put("amount", dAmount)
                .put("payment_id", card.getInt("id")).put("order_date", r.param("time") == null ? LocalDateTime.now().format(SQL) : r.param("time")));
        charge(server, r.uid, "card " + card.getInt("id"), dAmount, "preload " + id);
        JSONObject b = balance(server, r.uid, iType);
        b.put("balance", round2(b.getDouble("balance") + dAmount));
        return wallet(server, r.uid, new JSONObject().put("order_id", id));
    }

    // ---------------------------------------------------------------------------------------
    // placing an order

    static double round2(double d)
    {
        return Math.round(d * 100.0) / 100.0;
    }

    /**
     * Whether the location's hours ("1" Monday ... "7" Sunday: [open, close]) hold that time.
     */
    private static boolean isOpen(JSONObject location, LocalDateTime at) throws Exception
    {
        JSONArray hours = location.optJSONObject("hours") == null ? null : location.getJSONObject("hours").optJSONArray(String.valueOf(at.getDayOfWeek().getValue()));
        if (hours == null)
            return false;
        LocalTime t = at.toLocalTime();
        return !t.isBefore(LocalTime.parse(hours.getString(0))) && !t.isAfter(LocalTime.parse(hours.getString(1)));
    }

    /**
     * Whether the item (a cart entry, "id" its menu item id) is on one of the location's menus.
     */
    private static boolean isOnMenu(StubServer server, int iLocationID, JSONObject item)
    {
        JSONArray menus = server.m_data.optJSONArray("menus");
        for (int i = 0; menus != null && i < menus.length(); i++)
        {
            JSONObject menu = menus.optJSONObject(i);
            if (menu.optInt("location_id", 0) != iLocationID)
                continue;
            JSONArray items = menu.optJSONArray("items");
            for (int j = 0; items != null && j < items.length(); j++)
            {
                JSONObject menuItem = items.optJSONObject(j);
                if (menuItem != null ? menuItem.optInt("id") == item.optInt("id") : items.optInt(j) == item.optInt("id"))
                    return true;
            }
        }
        return false;
    }

    /**
     * The order's totals computed from its items, coupon and tip and the location's "order_types"
     * (tax_rate; types.<type>.order_fee), or an error. Delivery fee, shipping price and the
     * account credits used are the ones the order was given by the addresses and history parts.
     */
    private static JSONObject totals(StubServer server, StubServer.Request r, JSONArray items) throws Exception
    {
        JSONObject types = server.m_data.optJSONObject("order_types") == null ? null : server.m_data.getJSONObject("order_types").optJSONObject(r.param("lid"));
        JSONObject type = types == null || types.optJSONObject("types") == null ? null : types.getJSONObject("types").optJSONObject(r.param("type"));
        if (type == null)
            return StubServer.error("This order type is not available at this location.");

        double dFull = 0;
        double dRewards = 0;
        for (int i = 0; i < items.length(); i++)
        {
            JSONObject item = items.getJSONObject(i);
            dFull += item.optDouble("item_price", 0) * item.optInt("quantity", 1);
            dRewards += item.optDouble("reward_discount", 0);
        }
        dFull = round2(dFull);
        double dCoupon = 0;
        String strCode = r.param("coupon");
        if (strCode != null && !strCode.isEmpty())
        {
            JSONObject coupon = null;
            JSONArray coupons = server.m_data.optJSONArray("coupons");
            for (int i = 0; coupons != null && i < coupons.length(); i++)
            {
                if (coupons.getJSONObject(i).optString("code").equalsIgnoreCase(strCode))
                    coupon = coupons.getJSONObject(i);
            }
            boolean bLocation = false;
            for (int i = 0; coupon != null && coupon.optJSONArray("location_ids") != null && i < coupon.getJSONArray("location_ids").length(); i++)
                bLocation |= coupon.getJSONArray("location_ids").optInt(i) == r.intParam("lid", 0);
            if (!bLocation || dFull < coupon.optDouble("min_item_total", 0))
                return StubServer.error("The coupon on this order can no longer be used.").put("remove_coupon", true);
            double dBase = dFull - dRewards;
            dCoupon = coupon.optInt("type", 1) == 2 ? dBase * coupon.optDouble("value", 0) : coupon.optDouble("value", 0);
            if (coupon.optInt("type", 1) == 2 && coupon.optDouble("max", 0) > 0)
                dCoupon = Math.min(dCoupon, coupon.optDouble("max", 0));
            dCoupon = round2(Math.min(dCoupon, dBase));
        }

        JSONObject t = new JSONObject();
        double dItemTotal = round2(dFull - dRewards - dCoupon);
        t.put("full_price_item_total", round2(dFull)).put("coupon_total", dCoupon).put("item_total", dItemTotal);
        t.put("tax", round2(types.optDouble("tax_rate", 0) * dItemTotal));
        t.put("tip", round2(r.doubleParam("tip", 0)));
        t.put("order_fee", type.optDouble("order_fee", 0)).put("pay_later", type.optString("pay_later"));
        t.put("delivery_fee", round2(r.doubleParam("delivery_fee", 0)));
        t.put("shipping_method_price", round2(r.doubleParam("shipping", 0)));
        t.put("credit_total", round2(r.doubleParam("credit_total", 0))).put("balance_used", round2(r.doubleParam("balance_used", 0)));
        t.put("total", round2(dItemTotal + t.getDouble("tax") + t.getDouble("tip") + t.getDouble("order_fee")
                + t.getDouble("delivery_fee") + t.getDouble("shipping_method_price") - t.getDouble("credit_total") - t.getDouble("balance_used")));
        return t;
    }

    /**
     * Places the order of these parameters: lid, type (order type), pt (pickup type), time,
     * dine, guests, aid, dnote, dphone, laddr, lnote, lphone, ship (delivery details), tip,
     * coupon, delivery_fee, shipping, credit_total, balance_used, items (JSON array of the cart), cards (JSON array of
     * {id, amount} drawn from the wallet's gift cards, prepaid and meal plan), pid (saved card; -1
     * pay in person), cp (a card-present payment), total (what is left to charge), name, phone.
     * The location must take orders and be open at the time, each item must be on its menu and
     * the totals and balances must agree; the order is then charged and stored with status 0.
     */
    private static JSONObject placeOrder(StubServer server, StubServer.Request r) throws Exception
    {
        if (r.uid <= 0)
            return StubServer.error("Please sign in to place your order.");
        JSONObject location = StubServer.findByID(server.m_data.getJSONArray("locations"), r.intParam("lid", 0));
        if (location == null)
            return StubServer.error("This location was not found.");
        if (location.optJSONObject("services") != null && location.getJSONObject("services").optBoolean("ordering_disabled"))
            return StubServer.error("Mobile ordering has been temporarily disabled at this location.");

        int iPickupType = r.intParam("pt", -1);
        LocalDateTime now = LocalDateTime.now();
        boolean bASAP = false;
        for (int t : ASAP_TYPES)
            bASAP |= t == iPickupType;
        if (bASAP && !isOpen(location, now))
            return StubServer.error("This location is closed right now. Please choose a later time.");
        if (!bASAP && iPickupType != 15)
        {
            LocalDateTime at;
            try
            {
                at = LocalDateTime.parse(r.param("time"), SQL);
            }
            catch (Exception e)
            {
                return StubServer.error("Please select a time for your order.");
            }
            if (at.isBefore(now.minusMinutes(1)))
                return StubServer.error("The time you selected has passed. Please select a new time.");
            if (!isOpen(location, at))
                return StubServer.error("This location is closed at the time you selected.");
        }

        JSONArray items = new JSONArray(r.param("items") == null ? "[]" : r.param("items"));
        if (items.length() == 0)
            return StubServer.error("Your order has no items.");
        for (int i = 0; i < items.length(); i++)
        {
            if (!isOnMenu(server, location.getInt("id"), items.getJSONObject(i)))
                return StubServer.error(items.getJSONObject(i).optString("name") + " is no longer on the menu.");
        }

        JSONObject order = totals(server, r, items);
        if (order.has("error"))
            return order;

        // gift cards, prepaid and meal plan first, then the card or in person for what is left
        JSONArray used = new JSONArray(r.param("cards") == null ? "[]" : r.param("cards"));
        JSONArray entries = wallet(server, r.uid, new JSONObject()).getJSONArray("gift_cards");
        double dGift = 0;
        double dMeal = 0;
        for (int i = 0; i < used.length(); i++)
        {
            JSONObject use = used.getJSONObject(i);
            JSONObject entry = null;
            for (int j = 0; j < entries.length(); j++)
            {
                if (entries.getJSONObject(j).getString("id").equals(use.optString("id")))
                    entry = entries.getJSONObject(j);
            }
            if (entry == null)
                return StubServer.error("A gift card on this order was not found.");
            if (entry.getDouble("balance") < use.optDouble("amount", 0) - 0.005)
                return StubServer.error("The balance of a gift card on this order is too low.");
            if (entry.getInt("type") == 2)
                dMeal += use.optDouble("amount", 0);
            else
                dGift += use.optDouble("amount", 0);
        }
        double dCharge = round2(order.getDouble("total") - dGift - dMeal);
        if (dCharge < 0 || Math.abs(dCharge - r.doubleParam("total", 0)) > 0.005)
            return StubServer.error("The total of your order has changed. Please review your order and try again.");

        String strMethod = null;
        int iPaymentID = r.intParam("pid", 0);
        if (dCharge > 0)
        {
            if (r.param("cp") != null && !r.param("cp").isEmpty())
                strMethod = "card present " + r.param("cp");
            else if (iPaymentID == -1)
            {
                // in person where the order type has a pay-later choice, or at the house account's
                // terminal
                if (order.optString("pay_later").isEmpty() && server.m_data.getJSONObject("settings").optInt("house_account_location_id") != location.getInt("id"))
                    return StubServer.error("Payment in person is not available for this order.");
            }
            else if (iPaymentID > 0)
            {
                JSONObject card = chargeableCard(server, r.uid, iPaymentID);
                if (card.has("error"))
                    return card;
                strMethod = "card " + iPaymentID;
            }
            else
                return StubServer.error("No payment method is selected!");
        }

        JSONArray orders = server.state("orders");
        int id = StubServer.nextID(orders);
        for (int i = 0; i < used.length(); i++)
        {
            JSONObject use = used.getJSONObject(i);
            String strID = use.getString("id");
            JSONObject b = strID.equals("prepaid") ? balance(server, r.uid, 0) : strID.equals("meal_plan") ? balance(server, r.uid, 2)
                    : StubServer.findByID(server.m_data.getJSONArray("gift_cards"), Integer.parseInt(strID));
            b.put("balance", round2(b.getDouble("balance") - use.optDouble("amount", 0)));
            charge(server, r.uid, "gift " + strID, use.optDouble("amount", 0), "order " + id);
        }
        if (strMethod != null)
            charge(server, r.uid, strMethod, dCharge, "order " + id);

        String strNow = now.format(SQL);
        order.put("id", id).put("uid", r.uid).put("location_id", location.getInt("id")).put("status", 0)
                .put("order_date", strNow).put("status_date", strNow).put("status_message", "")
                .put("pickup_time", bASAP || r.param("time") == null ? now.format(SQL) : r.param("time"))
                .put("pickup_type", iPickupType).put("order_type", r.intParam("type", -1))
                .put("dine_choice", r.param("dine") == null ? "" : r.param("dine")).put("guests", r.intParam("guests", 1))
                .put("delivery_address_id", r.intParam("aid", 0)).put("delivery_note", r.param("dnote") == null ? "" : r.param("dnote"))
                .put("delivery_phone", r.param("dphone") == null ? "" : r.param("dphone"))
                .put("local_delivery_address", r.param("laddr") == null ? "" : r.param("laddr"))
                .put("shipping_method", r.param("ship") == null ? "" : r.param("ship"))
                .put("coupon", r.param("coupon") == null ? "" : r.param("coupon"))
                .put("name", r.param("name") == null ? "" : r.param("name")).put("phone", r.param("phone") == null ? "" : r.param("phone"))
                .put("items", items).put("gift_card_total", round2(dGift)).put("meal_plan_total", round2(dMeal))
                .put("charge_total", dCharge).put("payment_id", iPaymentID);
        order.remove("pay_later");
        orders.put(order);
        return wallet(server, r.uid, new JSONObject().put("order_id", id).put("order", order));
    }
}

/*
 * Adds, edits and deletes a trip expense from the trip book, checking both the record the server
 * keeps and the row shown. It reuses FuelingTest's helpers and its FINISHED_TRIP row match. setUp
 * takes the server from FuelingTest.serverAt(17), and tripBook(101) opens the book; 101 also keys
 * the server's expense list. Rows are found with row(), menu options are chosen with option(), and
 * save() submits a form and returns to the trips. The tablet test runs with the large qualifier,
 * gets ExpenseActivityTablet, and checks the error list and the defaults carried into the next
 * form.
 */
package eu.melrito.fragments;

import static eu.melrito.fragments.FuelingTest.FINISHED_TRIP;
import static eu.melrito.fragments.FuelingTest.confirmDelete;
import static eu.melrito.fragments.FuelingTest.enter;
import static eu.melrito.fragments.FuelingTest.option;
import static eu.melrito.fragments.FuelingTest.row;
import static eu.melrito.fragments.FuelingTest.save;
import static eu.melrito.fragments.FuelingTest.text;
import static eu.melrito.fragments.FuelingTest.tripBook;
import static eu.melrito.fragments.FuelingTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.Spinner;

import eu.melrito.AppRunner;
import eu.melrito.activity.ExpenseActivity;
import eu.melrito.activity.ExpenseActivityTablet;

import fleetserver.FleetServer;

import java.util.List;

import libs.org.json.JSONArray;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import seven.solution.R;

@RunWith(RobolectricTestRunner.class)
public class ExpenseTest {
    private FleetServer server;

    @Before
    public void setUp() throws Exception {
        server = FuelingTest.serverAt(17);
    }

    @Test
    public void addEditDeleteExpense() {
        TripFragment trips = tripBook(101);

        // Option 1 on the finished trip opens a new expense form.
        option(trips, row(trips, FINISHED_TRIP), 1);
        ExpenseActivity form = (ExpenseActivity) AppRunner.next(trips.getActivity());
        ((Spinner) form.findViewById(R.id.type)).setSelection(1);
        enter(form, R.id.price, "120");
        enter(form, R.id.spz, "D1 Brno - Vyskov");
        save(trips, form, R.id.saveButton);
        // The server keeps each expense as an array: the type at index 3 (spinner position 1 is
        // stored as toll), the price at 4 and the text typed into spz at 5.
        List<JSONArray> held = server.data.expenses.get(101);
        assertEquals(1, held.size());
        assertEquals("toll", held.get(0).getString(3));
        assertEquals(120.0, held.get(0).getDouble(4), 0);
        assertEquals("D1 Brno - Vyskov", held.get(0).getString(5));
        // The new row is the one of type 4; it shows the price with two decimals and the Kč
        // suffix.
        int[] expense = row(trips, r -> r.getType() == 4);
        assertEquals("Toll", text(view(trips, expense), R.id.expenseName));
        assertEquals("120.00 Kč", text(view(trips, expense), R.id.price));

        option(trips, expense, 1);
        form = (ExpenseActivity) AppRunner.next(trips.getActivity());
        assertEquals(1, ((Spinner) form.findViewById(R.id.type)).getSelectedItemPosition());
        // Editing prefills the form, showing the price as the double 120.0; saving keeps a single
        // expense and replaces its price.
        assertEquals("120.0", text(form, R.id.price));
        assertEquals("D1 Brno - Vyskov", text(form, R.id.spz));
        enter(form, R.id.price, "95.5");
        save(trips, form, R.id.saveButton);
        assertEquals(1, server.data.expenses.get(101).size());
        assertEquals(95.5, server.data.expenses.get(101).get(0).getDouble(4), 0);
        assertEquals("95.50 Kč", text(view(trips, row(trips, r -> r.getType() == 4)), R.id.price));

        // Option 2 deletes after confirmation, which empties the server's list and removes the
        // row.
        option(trips, row(trips, r -> r.getType() == 4), 2);
        confirmDelete(trips);
        assertTrue(server.data.expenses.get(101).isEmpty());
        assertNull(row(trips, r -> r.getType() == 4));
    }

    /**
     * On a tablet: the server's error list keeps the form open; VAT starts at the user's VAT and,
     * like the currency, the value last sent is the next form's default (for fuelings too).
     */
    @Test
    @Config(qualifiers = "large")
    public void expenseOnTabletErrorsAndDefaults() {
        TripFragment trips = tripBook(101);
        option(trips, row(trips, FINISHED_TRIP), 1);
        ExpenseActivityTablet form = (ExpenseActivityTablet) AppRunner.next(trips.getActivity());
        assertEquals(form.getString(R.string.activity_expenses), text(form, R.id.title));
        assertEquals("21", text(form, R.id.vat));
        assertEquals("CZK", ((Spinner) form.findViewById(R.id.currency)).getSelectedItem());
        // Saving an empty form shows the server's error list and keeps the form open.
        form.findViewById(R.id.saveButton).performClick();
        AppRunner.waitUntil(() -> form.findViewById(R.id.errors_box).getVisibility() == View.VISIBLE);
        assertEquals("Price must be a positive number", text(form, R.id.errors));
        assertFalse(form.isFinishing());

        enter(form, R.id.price, "50");
        enter(form, R.id.vat, "15");
        ((Spinner) form.findViewById(R.id.currency)).setSelection(0);
        // Currency position 0 is EUR. The server stores VAT at index 6 and currency at index 8,
        // and the row shows 50.00 €.
        save(trips, form, R.id.saveButton);
        JSONArray held = server.data.expenses.get(101).get(0);
        assertEquals(15.0, held.getDouble(6), 0);
        assertEquals("EUR", held.getString(8));
        assertEquals("50.00 €", text(view(trips, row(trips, r -> r.getType() == 4)), R.id.price));

        // Option 3 on the trip opens the fueling form, which starts with the VAT and currency sent
        // last.
        option(trips, row(trips, FINISHED_TRIP), 3);
        Activity fueling = AppRunner.next(trips.getActivity());
        assertEquals("15", text(fueling, R.id.vat));
        assertEquals("EUR", ((Spinner) fueling.findViewById(R.id.currency)).getSelectedItem());
    }
}

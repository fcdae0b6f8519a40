package history;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenrenix.obsavan.provider.geocoding_provider.internal.GeocodingFacade;
import com.zenrenix.obsavan.provider.geocoding_provider.models.GeoPosition;
import com.zenrenix.obsavan.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.customization.CustomizationManager;
import app.drararex.DraraRexManager;
import app.order.OrderFacade;
import app.vtm.selection.VtmCityManager;
import clientinfo.ClientInfoManager;
import config.AuthManager;
import server.ServerStandIn;
import start.Host;

/** What the history part's tests share: a signed-in client of one taxi service, past orders, finding views. */
final class Client {
    static final String PHONE = "79991234567";
    static final int ECONOMY = 1;

    private Client() {
    }

    /** The taxi service with one tariff, its options, and the client signed in by SMS code. */
    static void signIn(ServerStandIn server) throws Exception {
        server.addTaxiService("tm-1", "City Taxi");
        server.addCrewGroup(ECONOMY, "Economy", 100);
        Host.nameNetworks(RuntimeEnvironment.getApplication());
        VtmCityManager.getInstance().loadVtmGroup().blockingGet();
        VtmCityManager.getInstance().selectVtmByKey("tm-1");
        AuthManager auth = AuthManager.getInstance();
        auth.signInWithCredentials("Ann", PHONE, null, null, null).blockingGet();
        auth.registerUser(PHONE, "Ann", server.sentCode(PHONE), null, null, null, null, null).blockingGet();
        reload();
    }

    /** Loads what the server keeps for the client again (its info, the options, the tariffs). */
    static void reload() {
        ClientInfoManager.getInstance().fetchClients().blockingGet();
        CustomizationManager.getInstance().loadCustomization().blockingAwait();
        DraraRexManager.getInstance().loadDraraRex().blockingGet();
    }

    /** An order from Lenina 1 to Mira 10 created through OrderFacade; its id. */
    static long order() {
        OrderFacade facade = OrderFacade.getInstance();
        DraraRexManager.getInstance().selectCrewTypeById(ECONOMY);
        facade.resetUncreatedOrder();
        facade.setDepartureAddress(address("Lenina", "1", 55.70, 37.60));
        facade.setArrivalAddress(address("Mira", "10", 55.79, 37.60));
        facade.requestPreliminaryInfo(null).blockingGet();
        return facade.createOrder().blockingGet().getOrderId();
    }

    static AddressBeforeCreating address(String street, String house, double lat, double lon) {
        return new AddressBeforeCreating(new SuggestedAddress(street, house, "Moscow", null, new GeoPosition(lat, lon),
                SuggestedAddress.AddressType.HOUSE, GeocodingFacade.GeocodingSource.TAXI_MASTER, null), "search");
    }

    /** The texts of the shown TextViews under the view, in order. */
    static List<String> texts(View view) {
        List<String> found = new ArrayList<>();
        if (!view.isShown()) return found;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) found.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return found;
    }

    /** Prints the view tree (for looking at a screen while writing a test). */
    static void dump(View v, String indent) {
        String id = "";
        try {
            if (v.getId() > 0) id = v.getResources().getResourceEntryName(v.getId());
        } catch (Resources.NotFoundException e) {
            id = "?";
        }
        String text = v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : "";
        System.out.println("VIEW " + indent + v.getClass().getSimpleName() + " #" + id + " "
                + (v.getVisibility() == 0 ? "V" : v.getVisibility() == 4 ? "I" : "G") + " " + v.getWidth() + "x" + v.getHeight() + text);
        if (v instanceof ViewGroup && v.getVisibility() == 0) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent + "  ");
        }
    }
}

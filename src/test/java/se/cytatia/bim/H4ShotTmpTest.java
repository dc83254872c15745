package se.cytatia.bim;

import static org.robolectric.Shadows.shadowOf;
import static se.cytatia.bim.UiTestSupport.positive;
import static se.cytatia.bim.UiTestSupport.waitForDialog;
import static se.cytatia.bim.UiTestSupport.waitUntil;

import java.io.FileOutputStream;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import host.TicketServer;
import se.cytatia.bim.BimTestSupport.Result;
import se.cytatia.bim.domain.model.PreparePayment;
import se.cytatia.bim.fragment.TicketListInactiveFragment;
import se.cytatia.bim.http.model.control.ServerCommunicator;
import se.cytatia.bim.service.FetchedTicketsHandler;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class H4ShotTmpTest {
	static void shot(View v, String f) throws Exception {
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		try (FileOutputStream o = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
	}
	@Test
	public void shots() throws Exception {
		BimTestSupport bim = new BimTestSupport();
		bim.register("0701234567");
		bim.server.addOffer("R1-1-20", "Karlskrona C", "Ronneby C", "Karlskrona", "Ronneby");
		Result prepare = new Result();
		ServerCommunicator.getInstance().preparePaymentAsync(bim.appId(), bim.guid(), "a@b.se", "R1-1-20", "40.00",
				new String[] { "2", "0", "0" }, false, 1, "CC", prepare, bim.keystore(), null, null, null);
		String tx = ((PreparePayment) prepare.await().data.get()).getTransactionId();
		FetchedTicketsHandler.getInstance(bim.context).addTransactionIdToDB(tx);
		TicketServer.setPaid(tx);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TicketArchiveActivity.class).setAction("se.cytatia.intent.action.ticketarchive");
		TicketArchiveActivity a = Robolectric.buildActivity(TicketArchiveActivity.class, intent).setup().get();
		ListView inactive = null;
		for (android.support.v4.app.Fragment f : a.getSupportFragmentManager().getFragments()) if (f instanceof TicketListInactiveFragment) inactive = ((TicketListInactiveFragment) f).getListView();
		final ListView in = inactive;
		waitUntil(() -> in.getAdapter() != null && in.getAdapter().getCount() == 2);
		a.getSupportActionBar().setSelectedNavigationItem(1);
		waitUntil(() -> true);
		shot(a.getWindow().getDecorView(), "/work/tmp/h4-archive.png");
		shadowOf(in).performItemClick(0);
		shot(waitForDialog().getWindow().getDecorView(), "/work/tmp/h4-dialog.png");
		positive(waitForDialog());
		TicketActivity t = Robolectric.buildActivity(TicketActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		waitUntil(() -> t.findViewById(R.id.viewFlipper) != null);
		Thread.sleep(300); waitUntil(() -> true);
		shot(t.getWindow().getDecorView(), "/work/tmp/h4-ticket.png");
		bim.stop();
	}
}

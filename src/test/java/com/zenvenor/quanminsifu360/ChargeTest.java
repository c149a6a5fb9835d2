package com.zenvenor.quanminsifu360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.qihoo.gamecenter.sdk.matrix.Matrix;
import com.zenvenor.library.AFSDK;
import com.zenvenor.library.Cocos2dxSupportClass;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ChargeTest extends Game {
	@Before
	public void role() throws Exception {
		AFSDK.globalSetValue("Game_Role_Level", "12");
		AFSDK.globalSetValue("Game_Role_Money_NUM", "300");
		AFSDK.globalSetValue("Game_Charge_Money", "6");
		AFSDK.AF_Init();
		Play.step();
	}

	static List<String> payIntents() {
		List<String> intents = logs("Matrix");
		// logs builds a new list, so removing entries leaves ShadowLog untouched.
		intents.removeIf(log -> !log.startsWith("invokeActivity function_code=1025"));
		return intents;
	}

	static String charge() throws Exception {
		Cocos2dxSupportClass.supportGameCharge();
		settleUntil(() -> lua().contains("PAYRESULT"));
		// The last Lua message has two characters before its JSON. It waits until PAYRESULT
		// appears, or until settleUntil gives up.
		return new JSONObject(lua().substring(2)).getString("PAYRESULT");
	}

	@Test
	public void chargeGetsAnOrderAndPaysItUnpaidGivesFalse() throws Exception {
		AFSDK.globalSetValue("Rate", "10.5");
		// The default 1025 answer is unpaid, so the result is false.
		assertEquals("false", charge());
		String pay = payIntents().get(0);
		assertTrue(pay.contains("app_order_id=" + AFSDK.globalGetValue("Game_Charge_Cpid")));
		// With money 6 and rate 10.5, the expected amount is 600, the product is 63 (6 × 10.5),
		// and EXCHANGE_RATE is the rate cut to 10.
		assertTrue(pay.contains("amount=600,"));
		assertTrue(pay.contains("product_name=63元宝,"));
		assertTrue(pay.contains("EXCHANGE_RATE=10,"));
		assertTrue(pay.contains("ROLE_GRADE=12,"));
	}

	@Test
	public void paidGivesTrue() throws Exception {
		// An error_code of 0 counts as paid.
		Matrix.answers.put(1025, "{\"error_code\":0}");
		assertEquals("true", charge());
	}

	@Test
	public void aFailedOrderShowsAToastAndLetsTheNextChargeThrough() throws Exception {
		String url = AFSDK.globalGetValue("Client_Url");
		// The server's plain-text error, and no money to charge.
		String[][] failures = {{"http://127.0.0.1:18631/down", "6"}, {url, ""}};
		for (String[] failure : failures) {
			// Reset so showedToast only sees the toast from this round.
			ShadowToast.reset();
			AFSDK.globalSetValue("Client_Url", failure[0]);
			AFSDK.globalSetValue("Game_Charge_Money", failure[1]);
			Cocos2dxSupportClass.supportGameCharge();
			settleUntil(() -> ShadowToast.showedToast("订单获取失败"));
			assertEquals("订单获取失败", ShadowToast.getTextOfLatestToast());
		}
		AFSDK.globalSetValue("Client_Url", url);
		AFSDK.globalSetValue("Game_Charge_Money", "6");
		charge();
		// Exactly one pay call: neither failure reached the SDK, and neither left a charge in
		// flight that would block this one.
		assertEquals(1, payIntents().size());
	}

	@Test
	public void aChargeWhileOneIsInFlightIsIgnored() throws Exception {
		// This starts a charge, and charge() then calls again while it is in flight. The extra
		// settle gives a wrongly accepted second charge time to appear.
		Cocos2dxSupportClass.supportGameCharge();
		charge();
		Play.settle();
		assertEquals(1, payIntents().size());
	}
}

package com.misarel.everisk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.misarel.everisk.checkers.CheckerManager;
import com.misarel.everisk.dispatch.Task;
import com.misarel.everisk.license.LicenseChecker;
import com.misarel.everisk.util.CacheStore;
import com.misarel.everisk.util.FR;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AgentTest {

    @Before
    public void setUp() throws Exception {
        Harness.start(new JSONObject());
    }

    private static int licenceRequests() {
        int n = 0;
        for (JSONObject m : Harness.server.messages("download")) {
            n += m.optJSONObject("data").optJSONArray("type").toString().contains("license") ? 1 : 0;
        }
        return n;
    }

    // Job 1: the start loads the native library, asks the licence, runs keepalive alone when refused,
    // and the dispatcher hands reports to the registered receivers, going on past a task it has none for.
    @Test
    public void a_startRunsKeepaliveAloneWhenUnlicensed() throws Exception {
        assertTrue(FR.se("/"));
        assertEquals(1, licenceRequests());
        assertNotNull(CheckerManager.getInstance().getChecker("keepalive"));
        assertNull(CheckerManager.getInstance().getChecker("dev_info"));
        assertFalse(Harness.await("keepalive", 1).isEmpty());
        Agent.getInstance().getScheduler().enqueue(new Task() {
            @Override
            public String getKey() {
                return "unregistered";
            }
        });
        Agent.getInstance().getScheduler().enqueue(Harness.report("probe", new JSONObject()));
        assertEquals(1, Harness.await("probe", 1).size());
    }

    // Job 2: the refusal is cached and used without asking again; a cached end_time of today refuses.
    @Test
    public void b_cachedLicenceIsUsedAndTodayRefuses() throws Exception {
        int asked = licenceRequests();
        assertFalse(LicenseChecker.getInstance().checkLicense());
        assertEquals(asked, licenceRequests());
        SimpleDateFormat day = new SimpleDateFormat("yy-MM-dd");
        day.setTimeZone(TimeZone.getTimeZone("Etc/GMT+0"));
        CacheStore.putJson("K_LICENSE", new JSONObject().put("license", new JSONObject().put("end_time", day.format(new Date()))));
        assertFalse(LicenseChecker.getInstance().checkLicense());
    }

    // Job 2: the licence is synced again only once a week has passed.
    @Test
    public void c_licenceResyncsWeekly() {
        int asked = licenceRequests();
        CacheStore.putLong("license_sync_time_key", System.currentTimeMillis() - 24 * 3600000L);
        LicenseChecker.getInstance().run();
        assertEquals(asked, licenceRequests());
        CacheStore.putLong("license_sync_time_key", System.currentTimeMillis() - 169 * 3600000L);
        LicenseChecker.getInstance().run();
        assertEquals(asked + 1, licenceRequests());
    }

    // Job 8: a checker marked as requested is reset, and runs again, when the requests finish.
    @Test
    public void d_requestedCheckerRunsAgain() {
        int asked = licenceRequests();
        Agent.markRequested("license");
        Agent.finishRequests();
        assertEquals(asked + 1, licenceRequests());
    }

    // Job 2: a licence switch of 0 closes that checker when the checkers are made.
    @Test
    public void e_licenceSwitchClosesChecker() throws Exception {
        LicenseChecker.cachedLicense = new JSONObject().put("license", new JSONObject().put("position", 0));
        CheckerManager.getInstance().runChecks(true);
        assertNull(CheckerManager.getInstance().getChecker("position"));
        assertNotNull(CheckerManager.getInstance().getChecker("risk_app"));
    }
}

/*
 * Backs the server administration dashboard. onCreate binds each virtual-space field and action
 * this class writes, then fills them from server statistics, session counters, licence status, web
 * engine statistics and OS data; the refresh and garbage-collection actions repeat that fill. A
 * second part tracks unsaved settings through the save, restart, saveMessage and saveCount fields,
 * shows or hides the save panel of ten tabs, and saves the server configuration after
 * confirmation, optionally followed by a restart. A third part drives the server panel: choosing a
 * pending update package from the updates directory, and restart, password-confirmed update and
 * stop. Each of these is refused with an explanation when the server reports an exit refusal.
 * Every handler relies on the references bound in onCreate, so onCreate must run first.
 */
package com.galvedor.serveradmin.vs;

import com.galvedor.ILog;
import com.galvedor.NotFoundException;
import com.galvedor.SystemConfig;
import com.galvedor.Utilities;
import com.galvedor.api.vs.OnVSAction;
import com.galvedor.api.vs.OnVSChange;
import com.galvedor.api.vs.OnVSCreate;
import com.galvedor.api.vs.VS;
import com.galvedor.api.vs.VSActionEvent;
import com.galvedor.api.vs.VSChangeEvent;
import com.galvedor.api.vs.VSCreateEvent;
import com.galvedor.api.vs.VSRef;
import com.galvedor.comm.statistics.SessionConnectionStatistics;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.WebEngineStatus;
import com.galvedor.license.ValidateReply;
import com.galvedor.os.OSSystemInfo;
import com.galvedor.prop.ColorSlug;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropException;
import com.galvedor.prop.ValueConversionException;
import com.galvedor.prop.vs.IVSComponent;
import com.galvedor.prop.vs.VSAction;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.server.ServerShell;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.server.tools.DistributionFlavour;
import com.galvedor.server.user.ActiveUserSessions;
import com.galvedor.server.user.LicenseCounter;
import com.galvedor.server.webengine.WebEngineAdvisor;
import com.galvedor.server.webengine.WebEngineStats;
import com.galvedor.server.webengine.WebEngineSupportTable;
import com.galvedor.text.KString;
import com.galvedor.text.KStringException;
import com.galvedor.user.SessionUserIdentifier;
import com.galvedor.user.SigninResult;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;

/**
 * ServerAdmin dashboard tab: time, transactions, sessions, licence, web engines and OS information,
 * the save state of the server settings, and the server's restart, update and stop.
 */
@VS(ref = "ServerAdmin:/vs/dashboard")
public class DashboardDesktop {

  /**
   * The idle value of saveMessage, meaning nothing waits to be saved or restarted.
   * onSaveStateChange only posts SAVE while saveMessage still equals it, and onCreate and the save
   * and restart callbacks reset saveMessage to it.
   */
  private static final String NONE = "";
  /**
   * The saveMessage value for a change that only needs saving. onRestartStateChange treats it like
   * the idle value, so a later restart request can still replace it with RESTART.
   */
  private static final String SAVE = "Save";
  /**
   * The saveMessage value for a change that also needs a restart. While it is set,
   * onRestartStateChange and onSaveStateChange only hide the save panels and leave the message
   * alone.
   */
  private static final String RESTART = "Restart";
  // ------------------------------------------------------------------------------
  private boolean hasOSInfo;
  // -------------------------------------------------------------------------------- Time & transactions
  private VSField current, start, elapsed;
  /**
   * Received-transaction fields: the u_ field takes the byte total as text from
   * Utilities.getEnglishSize, and the others take raw numbers.
   */
  private VSField rcvTotal, rcvPerMinute, rcvAvgSize, rcvTotalSize, u_rcvTotalSize;
  /**
   * Sent-transaction fields, filled the same way as the received ones.
   */
  private VSField sentTotal, sentPerMinute, sentAvgSize, sentTotalSize, u_sentTotalSize;
  // app sessions - max, warning, current, peak, progress
  private VSField appPeak, appCurr, appWarn, appMax, appProgress;
  // user sessions - max, warning, current, peak, progress
  private VSField userPeak, userCurr, userWarn, userMax, userProgress;
  // licence status line
  private VSField license;
  // total sessions - max, warning, current, peak, progress
  private VSField totalPeak, totalCurr, totalWarn, totalMax, totalProgress;
  // web engines: active-now / connects-since counts per status, and the statistics' start
  private VSField webEndedNow, webEndedSince, webBehindNow, webBehindSince;
  /**
   * Each Now field takes the activeNow total and each Since field the connects total of the same
   * status, in the pair layout that webEngineCounts produces.
   */
  private VSField webPatchedNow, webPatchedSince, webNotAssessedNow, webNotAssessedSince;
  /**
   * The start of the web engine statistics, stored as epoch milliseconds from the snapshot's
   * since().
   */
  private VSField webStart;
  // date of the web engine support table
  private VSField webTableAsOf;
  // OS info
  private VSField osName, osVersion, osArchitecture, availableProcessors, systemLoadAverage;
  /**
   * JVM heap taken from Runtime rather than from OSSystemInfo. progressJVM shows the free share of
   * the heap, not the used share.
   */
  private VSField totalJVMMemorySize, freeJVMMemorySize, progressJVM;
  /**
   * The text forms of the JVM heap sizes, produced by Utilities.getEnglishSize.
   */
  private VSField u_totalJVMMemorySize, u_freeJVMMemorySize;
  /**
   * Physical memory taken from OSSystemInfo.Details. progressPhysical also shows the free share.
   */
  private VSField totalPhysicalMemorySize, freePhysicalMemorySize, committedVirtualMemorySize, progressPhysical;
  /**
   * The text forms of the physical and committed virtual memory sizes.
   */
  private VSField u_totalPhysicalMemorySize, u_freePhysicalMemorySize, u_committedVirtualMemorySize;
  /**
   * Swap space. progressSwap shows the free share, and 0 when the machine reports no swap.
   */
  private VSField totalSwapSpaceSize, freeSwapSpaceSize, progressSwap;
  /**
   * The text forms of the swap sizes.
   */
  private VSField u_totalSwapSpaceSize, u_freeSwapSpaceSize;
  /**
   * The two load fields take 0–100 values from cpuLoadPercent; processCPUTime is passed through
   * unchanged.
   */
  private VSField systemCPULoad, processCPULoad, processCPUTime;
  // Actions
  private VSAction refresh, history;
  // Save state
  VSField saveCount, saveMessage, save, restart;
  /**
   * Bound in onCreate by a full reference into another tab's virtual space, not by a path in this
   * one.
   */
  VSField settingsValid;
  /**
   * Replaced in onCreate by the settings tab's virtualized action. onSaveSettings executes that
   * action, and updateSaveButton enables or disables it.
   */
  VSAction saveSettings;
  // Server panel: supervisor, pending update package and the packages to choose from
  private VSField serverSupervisor,
      serverPending,
      serverUpdateFiles,
      serverUpdateFile,
      serverUpdateHint;
  // password asked again before an update
  private VSField serverPassword;
  /**
   * The single message line of the server panel, written only by refreshServer.
   */
  private VSField serverMessage;
  /**
   * Each of these three buttons is enabled by refreshServer only while the server reports no exit
   * refusal for its code.
   */
  private VSAction serverRestart, serverUpdate, serverStop;

  // the text table the tt() references point into
  private static final String TEXTS = "ServerAdmin:/text/texts-en/";

  // formats the instants of the licence status line
  private static final DateTimeFormatter UTC =
      DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm 'UTC'").withZone(ZoneOffset.UTC);

  // shown when no update package is pending
  private static final String NO_PENDING = "none";

  // -----------------------------------------------------------------------------------------------------------------------

  @OnVSCreate(name = NONE)
  public void onCreate(VSCreateEvent event) throws ValueConversionException, NotFoundException {
    // The fields are looked up by paths relative to this virtual space. Every refresh and handler
    // below writes through these references, so all of them are bound before the first refresh
    // call.
    VirtualSpace nsMain = event.getVirtualSpace();
    current = nsMain.getField("dashboard/time/current");
    start = nsMain.getField("dashboard/time/start");
    elapsed = nsMain.getField("dashboard/time/elapsed");
    rcvTotal = nsMain.getField("dashboard/trans/rcvTotal");
    rcvPerMinute = nsMain.getField("dashboard/trans/rcvPerMinute");
    rcvAvgSize = nsMain.getField("dashboard/trans/rcvAvgSize");
    rcvTotalSize = nsMain.getField("dashboard/trans/rcvTotalSize");
    u_rcvTotalSize = nsMain.getField("dashboard/trans/u_rcvTotalSize");
    sentTotal = nsMain.getField("dashboard/trans/sentTotal");
    sentPerMinute = nsMain.getField("dashboard/trans/sentPerMinute");
    sentAvgSize = nsMain.getField("dashboard/trans/sentAvgSize");
    sentTotalSize = nsMain.getField("dashboard/trans/sentTotalSize");
    u_sentTotalSize = nsMain.getField("dashboard/trans/u_sentTotalSize");
    appPeak = nsMain.getField("dashboard/sess/appPeak");
    appCurr = nsMain.getField("dashboard/sess/appCurr");
    appWarn = nsMain.getField("dashboard/sess/appWarn");
    appMax = nsMain.getField("dashboard/sess/appMax");
    appProgress = nsMain.getField("dashboard/sess/appProgress");
    userPeak = nsMain.getField("dashboard/sess/userPeak");
    userCurr = nsMain.getField("dashboard/sess/userCurr");
    userWarn = nsMain.getField("dashboard/sess/userWarn");
    userMax = nsMain.getField("dashboard/sess/userMax");
    userProgress = nsMain.getField("dashboard/sess/userProgress");
    license = nsMain.getField("dashboard/sess/license");
    totalPeak = nsMain.getField("dashboard/sess/totalPeak");
    totalCurr = nsMain.getField("dashboard/sess/totalCurr");
    totalWarn = nsMain.getField("dashboard/sess/totalWarn");
    totalMax = nsMain.getField("dashboard/sess/totalMax");
    totalProgress = nsMain.getField("dashboard/sess/totalProgress");
    webEndedNow = nsMain.getField("dashboard/web/endedNow");
    webEndedSince = nsMain.getField("dashboard/web/endedSince");
    webBehindNow = nsMain.getField("dashboard/web/behindNow");
    webBehindSince = nsMain.getField("dashboard/web/behindSince");
    webPatchedNow = nsMain.getField("dashboard/web/patchedNow");
    webPatchedSince = nsMain.getField("dashboard/web/patchedSince");
    webNotAssessedNow = nsMain.getField("dashboard/web/notAssessedNow");
    webNotAssessedSince = nsMain.getField("dashboard/web/notAssessedSince");
    webStart = nsMain.getField("dashboard/web/start");
    webTableAsOf = nsMain.getField("dashboard/web/tableAsOf");
    osName = nsMain.getField("dashboard/os/osName");
    osVersion = nsMain.getField("dashboard/os/osVersion");
    osArchitecture = nsMain.getField("dashboard/os/osArchitecture");
    availableProcessors = nsMain.getField("dashboard/os/availableProcessors");
    systemLoadAverage = nsMain.getField("dashboard/os/systemLoadAverage");
    totalJVMMemorySize = nsMain.getField("dashboard/os/totalJVMMemorySize");
    freeJVMMemorySize = nsMain.getField("dashboard/os/freeJVMMemorySize");
    progressJVM = nsMain.getField("dashboard/os/progressJVM");
    u_totalJVMMemorySize = nsMain.getField("dashboard/os/u_totalJVMMemorySize");
    u_freeJVMMemorySize = nsMain.getField("dashboard/os/u_freeJVMMemorySize");
    totalPhysicalMemorySize = nsMain.getField("dashboard/os/totalPhysicalMemorySize");
    freePhysicalMemorySize = nsMain.getField("dashboard/os/freePhysicalMemorySize");
    committedVirtualMemorySize = nsMain.getField("dashboard/os/committedVirtualMemorySize");
    progressPhysical = nsMain.getField("dashboard/os/progressPhysical");
    u_totalPhysicalMemorySize = nsMain.getField("dashboard/os/u_totalPhysicalMemorySize");
    u_freePhysicalMemorySize = nsMain.getField("dashboard/os/u_freePhysicalMemorySize");
    u_committedVirtualMemorySize = nsMain.getField("dashboard/os/u_committedVirtualMemorySize");
    totalSwapSpaceSize = nsMain.getField("dashboard/os/totalSwapSpaceSize");
    freeSwapSpaceSize = nsMain.getField("dashboard/os/freeSwapSpaceSize");
    progressSwap = nsMain.getField("dashboard/os/progressSwap");
    u_totalSwapSpaceSize = nsMain.getField("dashboard/os/u_totalSwapSpaceSize");
    u_freeSwapSpaceSize = nsMain.getField("dashboard/os/u_freeSwapSpaceSize");
    systemCPULoad = nsMain.getField("dashboard/os/systemCPULoad");
    processCPULoad = nsMain.getField("dashboard/os/processCPULoad");
    processCPUTime = nsMain.getField("dashboard/os/processCPUTime");
    @VSRef String r = "dashboard/os/refresh";

    // Enabled by refreshDashboard only when basic OS information could be read.
    refresh = nsMain.getAction("dashboard/os/refresh");

    // Enabled once detailed OS information has been read at least once, following hasOSInfo.
    history = nsMain.getAction("dashboard/os/history");

    // A counter of settings changes. updateSaveButton writes it, and onSaveCountChange shows or
    // hides the save panels from its value.
    saveCount = nsMain.getField("saveCount");
    saveMessage = nsMain.getField("saveMessage");
    // This binding is overwritten a few steps later by the settings tab's virtualized action, so
    // every later use works on that action.
    saveSettings = nsMain.getAction("saveSettings");
    save = nsMain.getField("save");
    restart = nsMain.getField("restart");

    // The server panel's fields and actions. refreshServer and the server handlers read and write
    // them.
    serverSupervisor = nsMain.getField("dashboard/server/supervisor");
    serverPending = nsMain.getField("dashboard/server/pending");
    serverUpdateFiles = nsMain.getField("dashboard/server/updateFiles");
    serverUpdateFile = nsMain.getField("dashboard/server/updateFile");
    serverUpdateHint = nsMain.getField("dashboard/server/updateHint");
    serverPassword = nsMain.getField("dashboard/server/password");
    serverMessage = nsMain.getField("dashboard/server/message");
    serverRestart = nsMain.getAction("dashboard/server/restart");
    serverUpdate = nsMain.getAction("dashboard/server/update");
    serverStop = nsMain.getAction("dashboard/server/stop");

    // The concrete gyro type is used because its reference lookup is assigned to an IVSComponent
    // directly below.
    AppSessionGyro asg = (AppSessionGyro) event.getAppSessionGyro();

    // the settings tab's saveSettings action, virtualized
    IVSComponent ic = asg.getRuntimePropFromReference("ServerAdmin:/vs/settings/settings/saveSettings", true);
    // Only the virtualized form of the component is used: a plain component is first turned into
    // its virtualized form, and the later setEnabled and invokeExecute calls act on that form.
    if (ic.isPropVirtualized() == false) {
      ic = asg.getVirtualizedVSComponent(ic);
    }
    saveSettings = (VSAction) ic;

    // Looked up with the same reference mechanism as the save action, from the main2 tab.
    settingsValid = asg.getRuntimePropFromReference("ServerAdmin:/vs/main2/updateSave", true);

    // Fills the dashboard and the server panel. The null message lets refreshServer fall back to
    // the last update result or to a refusal text.
    refreshDashboard();
    refreshServer(null);

    // Starts in the idle save state: both flags false, saveMessage set to NONE, and every tab's
    // save panel hidden.
    save.set_Boolean(false);
    restart.set_Boolean(false);
    saveMessage.set_String(DashboardDesktop.NONE);
    setSaveButton(false);
  }

  /** Fills every dashboard field: time, transactions, sessions, licence, web engines, OS/JVM. */
  private void refreshDashboard() throws ValueConversionException, NotFoundException {
    // Server-wide values come from the ServerShell singleton, so every session's dashboard shows
    // the same figures.
    ServerShell server = ServerShell.getInstance();

    // Time
    long startTime = server.getStartTime();
    long now = System.currentTimeMillis();
    // Milliseconds since the server started. The current time, the start time and this difference
    // are stored as raw longs.
    long elapsedTime = (now - startTime);

    current.set_Long(now);
    start.set_Long(startTime);
    elapsed.set_Long(elapsedTime);
    // Whole minutes by integer division, so 150000 ms gives 2. Under one minute this is 0, and the
    // rate lines below then show the raw count instead of dividing by zero.
    long minutes = elapsedTime / 60000L;

    // Received
    SessionConnectionStatistics.Global g = SessionConnectionStatistics.getGlobalInstance();
    long count = g.getTransactionsReceived();
    long size = g.getBytesReceived();
    rcvTotal.set_Long(count);
    // With 300 received transactions after 2 minutes this shows 150.0; after 0 minutes it shows
    // 300.0.
    rcvPerMinute.set_Double(minutes <= 0L ? (double) count : (double) count / minutes);
    // Average bytes per transaction, by integer division: 4096 bytes over 8 transactions gives
    // 512. With no transactions the total byte count is shown instead of dividing by zero.
    rcvAvgSize.set_Long(count <= 0L ? size : size / count);
    rcvTotalSize.set_Long(size);
    u_rcvTotalSize.set_String(Utilities.getEnglishSize(size));

    // Sent
    count = g.getTransactionsSent();
    size = g.getBytesSent();
    sentTotal.set_Long(count);
    sentPerMinute.set_Double(minutes <= 0L ? (double) count : (double) count / minutes);
    sentAvgSize.set_Long(count <= 0L ? size : size / count);
    sentTotalSize.set_Long(size);
    u_sentTotalSize.set_String(Utilities.getEnglishSize(size));

    // App sessions
    ActiveUserSessions a = server.getActiveUserSessions();
    int peak, curr, warn, max;
    double prog;
    peak = a.getPeakAppSessionCount();
    curr = a.getCurrentAppSessionCount();
    // The app and total session panels use these fixed limits, a warning at 800 and a maximum of
    // 1000. The user panel also uses them when the licence sets no user limit.
    warn = 800;
    max = 1000;
    // The percentage is capped at 100: 250 sessions of 1000 give 25.0, and 1200 give 100.0.
    prog = Math.min(100d * curr / max, 100d);
    appPeak.set_Integer(peak);
    appCurr.set_Integer(curr);
    appWarn.set_Integer(warn);
    appMax.set_Integer(max);
    appProgress.set_Double(prog);
    // User sessions: the warning and the maximum follow the licence when it has a user limit,
    // otherwise the fixed values above; the maximum is never below 1.
    LicenseCounter.Status ls = a.getLicenseCounter().getStatus();
    // For example, maxUsers 10 and ceiling 12 give a warning of 10 and a maximum of 12, and 5
    // current users then show about 41.67. A ceiling of 0 is raised to 1 so that the division
    // below always has a positive divisor.
    int lWarn = ls.maxUsers() >= 0 ? ls.maxUsers() : warn;
    int lMax = ls.maxUsers() >= 0 ? Math.max(1, ls.ceiling()) : max;
    peak = a.getPeakUserCount();
    curr = a.getCurrentUserCount();
    // curr is divided by lMax, not by the fixed max, so user progress follows the licence.
    prog = Math.min(100d * curr / lMax, 100d);
    userPeak.set_Integer(peak);
    userCurr.set_Integer(curr);
    userWarn.set_Integer(lWarn);
    userMax.set_Integer(lMax);
    userProgress.set_Double(prog);
    // Licence status, rebuilt on every refresh
    license.set_KString(licenseStatusText(ls));
    // Total sessions
    peak = a.getPeakSessionCount();
    curr = a.getCurrentSessionCount();
    // Total sessions are measured against the same fixed maximum of 1000 as app sessions.
    prog = Math.min(100d * curr / max, 100d);
    totalPeak.set_Integer(peak);
    totalCurr.set_Integer(curr);
    totalWarn.set_Integer(warn);
    totalMax.set_Integer(max);
    totalProgress.set_Double(prog);
    // Web engines.
    refreshWebEngines(server.getWebEngineStats().snapshot(), WebEngineAdvisor.getTable());

    // Set only when basic OS information comes back, and it alone decides whether the refresh
    // action is enabled.
    boolean refreshOK = false;
    // When getBasic returns null, none of the OS fields are written and each keeps the value it
    // last held.
    OSSystemInfo.Basic b = OSSystemInfo.getBasic();
    if (b != null) {
      refreshOK = true;
      osName.set_String(b.osName);
      osVersion.set_String(b.osVersion);
      osArchitecture.set_String(b.osArchitecture);
      availableProcessors.set_Integer(OSSystemInfo.getAvailableProcessors());
      // The load average is scaled by 100 and clamped: 0.35 shows 35.0, a negative value shows 0,
      // and any value at or above 1.0 shows 100.
      systemLoadAverage.set_Double(Math.min(Math.max(0d, 100d * OSSystemInfo.getSystemLoadAverage()), 100d));

      // Details can be missing even when the basic info is present. In that case the memory and
      // CPU fields are left as they were.
      OSSystemInfo.Details d = OSSystemInfo.getDetails();
      if (d != null) {
        // hasOSInfo is only ever set to true, here. Once details have been read, the history
        // action stays enabled even if a later read returns null.
        hasOSInfo = true;

        long total = Runtime.getRuntime().totalMemory();
        long free = Runtime.getRuntime().freeMemory();
        // Free share of the heap: 64 MiB free of 256 MiB gives 25.0.
        prog = Math.min(100d * free / total, 100d);
        totalJVMMemorySize.set_Long(total);
        freeJVMMemorySize.set_Long(free);
        progressJVM.set_Double(prog);
        u_totalJVMMemorySize.set_String(Utilities.getEnglishSize(total));
        u_freeJVMMemorySize.set_String(Utilities.getEnglishSize(free));

        total = d.totalPhysicalMemorySize;
        free = d.freePhysicalMemorySize;
        // The physical memory progress is again the free share, capped at 100.
        prog = Math.min(100d * free / total, 100d);
        totalPhysicalMemorySize.set_Long(total);
        freePhysicalMemorySize.set_Long(free);
        committedVirtualMemorySize.set_Long(d.committedVirtualMemorySize);
        progressPhysical.set_Double(prog);
        u_totalPhysicalMemorySize.set_String(Utilities.getEnglishSize(total));
        u_freePhysicalMemorySize.set_String(Utilities.getEnglishSize(free));
        u_committedVirtualMemorySize.set_String(Utilities.getEnglishSize(d.committedVirtualMemorySize));

        total = d.totalSwapSpaceSize;
        free = d.freeSwapSpaceSize;
        // Without swap space there is no share to show.
        prog = total > 0 ? Math.min(100d * free / total, 100d) : 0d;
        totalSwapSpaceSize.set_Long(total);
        freeSwapSpaceSize.set_Long(free);
        progressSwap.set_Double(prog);
        u_totalSwapSpaceSize.set_String(Utilities.getEnglishSize(total));
        u_freeSwapSpaceSize.set_String(Utilities.getEnglishSize(free));

        // Both loads arrive as fractions and are shown as clamped percentages.
        systemCPULoad.set_Double(cpuLoadPercent(d.systemCPULoad));
        processCPULoad.set_Double(cpuLoadPercent(d.processCPULoad));
        processCPUTime.set_Long(d.processCPUTime);
      }
    }

    // The refresh action follows this refresh's basic-info result, while history follows the
    // accumulated hasOSInfo flag.
    this.refresh.setEnabled(refreshOK);
    this.history.setEnabled(this.hasOSInfo);
  }

  /** A load fraction as a progress value, clamped to 0–100. */
  static double cpuLoadPercent(double load) {
    // 0.42 gives 42.0, a negative fraction gives 0, and 1.5 gives 100.
    return Math.min(Math.max(0d, load * 100d), 100d);
  }

  /**
   * Fills the web-engines panel from the statistics' snapshot and the support table: the
   * active-now / connects-since pairs per status, the statistics' start and the table's date.
   */
  private void refreshWebEngines(WebEngineStats.Snapshot snapshot, WebEngineSupportTable table)
      throws ValueConversionException {
    // c holds two entries per status: c[0] and c[1] for ENDED, up to c[6] and c[7] for
    // NOT_ASSESSED.
    long[] c = webEngineCounts(snapshot);
    webEndedNow.set_Long(c[0]);
    webEndedSince.set_Long(c[1]);
    webBehindNow.set_Long(c[2]);
    webBehindSince.set_Long(c[3]);
    webPatchedNow.set_Long(c[4]);
    webPatchedSince.set_Long(c[5]);
    webNotAssessedNow.set_Long(c[6]);
    webNotAssessedSince.set_Long(c[7]);
    // Converted from the snapshot's Instant to the long the field holds.
    webStart.set_Long(snapshot.since().toEpochMilli());
    webTableAsOf.set_String(webEngineTableAsOf(table));
  }

  /**
   * Web engine counts as (active-now, connects) pairs in the order ENDED, BEHIND, PATCHED,
   * NOT_ASSESSED.
   */
  static long[] webEngineCounts(WebEngineStats.Snapshot snapshot) {
    // This array fixes the order of the result that refreshWebEngines indexes. Reordering it would
    // swap which dashboard fields receive which status.
    WebEngineStatus.Status[] order = {
      WebEngineStatus.Status.ENDED,
      WebEngineStatus.Status.BEHIND,
      WebEngineStatus.Status.PATCHED,
      WebEngineStatus.Status.NOT_ASSESSED
    };
    // The status at index i writes activeNow to c[2i] and connects to c[2i+1]; PATCHED, at index
    // 2, fills c[4] and c[5]. The array has 8 slots.
    long[] c = new long[order.length * 2];
    for (int ii = 0; ii < order.length; ii++) {
      WebEngineStats.Totals t = snapshot.of(order[ii]);
      c[ii * 2] = t.activeNow();
      c[ii * 2 + 1] = t.connects();
    }
    return c;
  }

  /** The support table's date, or "-" when there is no table or no date. */
  static String webEngineTableAsOf(WebEngineSupportTable table) {
    // The null table is checked first, so getAsOf is never called on null. A table without a date
    // gives the same "-".
    return table == null || table.getAsOf() == null ? "-" : table.getAsOf().toString();
  }

  /**
   * The licence status in one HTML line: the licence state, users against the maximum, and, when
   * over the limit or refusing, a red alert with the grace or refusal date.
   */
  static KString licenseStatusText(LicenseCounter.Status status) {
    // Text pieces are tt references into the text table, not literal words. Separators are middle
    // dots, and the numbers are plain digits, as in "licence: valid · users 7 / 10".
    StringBuilder b = new StringBuilder();
    b.append(tt("licenseText")).append(": ").append(tt(stateText(status.reply())));
    b.append(" \u00b7 ").append(tt("usersText")).append(' ').append(status.users()).append(" / ");
    // A negative maxUsers is the no-limit case and is shown with the unlimited text instead of a
    // number.
    if (status.maxUsers() >= 0) {
      b.append(status.maxUsers());
    } else {
      b.append(tt("licenseUnlimitedText"));
    }
    String alert = null;
    // Over the limit, a positive graceUntil is shown as the grace end in UTC, for example "2024-…"
    // formatted by the pattern above. Otherwise the plain over-limit text is used.
    if (status.isOverLimit()) {
      alert =
          status.graceUntil() > 0L
              ? tt("licenseGraceUntilText") + " " + UTC.format(Instant.ofEpochMilli(status.graceUntil()))
              : tt("licenseOverLimitText");
    }
    String refuse = null;
    // A refusal happening now takes priority over a scheduled one. enforcing picks between the
    // "refused" and "would refuse" wording, and a positive refuseFrom adds the start instant in
    // UTC.
    if (status.refusing()) {
      refuse = tt(status.enforcing() ? "licenseRefusedText" : "licenseWouldRefuseText");
    } else if (status.refuseFrom() > 0L) {
      refuse =
          tt(status.enforcing() ? "licenseWillRefuseFromText" : "licenseRefuseFromText")
              + " " + UTC.format(Instant.ofEpochMilli(status.refuseFrom()));
    }
    // The coloured span is written only when there is an alert or a refusal. When both are
    // present, they are joined inside it by a middle dot.
    if (alert != null || refuse != null) {
      // the alert colour follows the skin's error colour, with a red fallback
      b.append(" \u00b7 <SPAN style=\"color:var(" + ColorSlug.property("ErrorText") + ",#c00000);font-weight:bold\">");
      if (alert != null) {
        b.append(alert);
      }
      if (refuse != null) {
        b.append(alert != null ? " \u00b7 " : "").append(refuse);
      }
      b.append("</SPAN>");
      // a refusal that is not enforced is only observed
      if (refuse != null && !status.enforcing()) {
        b.append(' ').append(tt("licenseObservedText"));
      }
    }
    // When the HTML string cannot be turned into a KString, the failure and the raw text are
    // logged and an empty KString is returned, so the dashboard refresh still completes.
    try {
      return new KString(KString.Type.HTML, b.toString());
    } catch (KStringException e) {
      ILog.SEVERE(DashboardDesktop.class, "The licence status line cannot be built: " + e.getMessage(), b.toString());
      return KString.EMPTY;
    }
  }

  /** The text id for a licence validation reply. */
  private static String stateText(ValidateReply reply) {
    // A missing reply is shown like NOT_REGISTERED. Any reply not listed falls to the generic
    // invalid text.
    if (reply == null) {
      return "licenseMissingText";
    }
    return switch (reply) {
      case NOT_REGISTERED -> "licenseMissingText";
      case VALID_TRIAL -> "licenseTrialText";
      case VALID -> "licenseValidText";
      case DEACTIVATED -> "licenseDeactivatedText";
      case REVOKED -> "licenseRevokedText";
      case EXPIRED -> "licenseExpiredText";
      case NOT_VERIFIABLE -> "licenseNotVerifiableText";
      default -> "licenseInvalidText";
    };
  }

  /** A text id as an HTML reference into the text table. */
  private static String tt(String id) {
    // tt("usersText") gives <IZ type="tt" ref="ServerAdmin:/text/texts-en/usersText">.
    return "<IZ type=\"tt\" ref=\"" + TEXTS + id + "\">";
  }

  // ------------------------------------------------------------------------

  @OnVSAction(name = "dashboard/sess/change")
  public void onChangeMaximumWarningCounts(VSActionEvent event)
      throws ValueConversionException, NotFoundException {
  }

  /**
   * Refreshes the whole dashboard, not only the OS panel.
   */
  @OnVSAction(name = "dashboard/os/refresh")
  public void onRefreshOSInfo(VSActionEvent event) throws ValueConversionException, NotFoundException {
    refreshDashboard();
  }

  /**
   * Requests a full collection through Utilities.fullGC.
   */
  @OnVSAction(name = "dashboard/os/compact")
  public void onPerformGarbageCollection(VSActionEvent event)
      throws ValueConversionException, NotFoundException {
    ILog.FINE(this.getClass(), "Full garbage collection requested from ServerAdmin");
    Utilities.fullGC();
    // The dashboard is refreshed only when detailed OS information has been seen, so the memory
    // figures then show the effect of the collection.
    if (this.hasOSInfo) {
      refreshDashboard();
    }
  }

  /**
   * Saving happens only when a save or a restart is pending. If reading the flags throws, the
   * method falls through and still asks.
   */
  @OnVSAction(name = "saveSettings")
  public void onSaveSettings(VSActionEvent event)
      throws ValueConversionException {
    try {
      if (restart.get_Boolean() == false && save.get_Boolean() == false) {
        return;
      }
    } catch (Exception e1) {
      // an unreadable state still asks to save
    }
    {
      // The callback receives the index of the pressed button, so 0 means "Yes". The settings
      // tab's action runs before the server configuration is written, and save is cleared only
      // after saveServerConfig returns. If any step throws, the error is logged and save stays
      // true.
      event
          .getAppSessionGyro()
          .messageBox(
              (r) -> {
                if (r == 0) {
                  try {
                    saveSettings.invokeExecute();
                    ServerShell.getInstance().saveServerConfig();
                    saveMessage.set_String(DashboardDesktop.NONE);
                    save.set_Boolean(false);
                    ILog.INFO(
                        this.getClass(),
                        "Server configuration saved from ServerAdmin: "
                            + ServerShell.getInstance().getServerConfigFile().getAbsolutePath());

                    // Restart?
                    if (restart.get_Boolean()) {
                      // A second dialog offers the restart. A "Later" answer leaves restart true,
                      // so the next saveSettings run asks to save and to restart again.
                      event
                          .getAppSessionGyro()
                          .messageBox(
                              (r2) -> {
                                if (r2 == 0) {
                                  try {
                                    // A restart without update. Any refusal is shown in the server
                                    // panel by restartServer rather than thrown, so restart and
                                    // saveMessage are then still reset.
                                    restartServer(event, false);
                                    restart.set_Boolean(false);
                                    saveMessage.set_String(DashboardDesktop.NONE);
                                  } catch (Exception e) {
                                    ILog.SEVERE(
                                        this.getClass(),
                                        "Cannot restart the"
                                            + " server: "
                                            + ServerShell.getInstance().getServerConfigFile().getAbsolutePath(),
                                        e);
                                  }
                                }
                              },
                              2,
                              "Restart Server",
                              "The changes take effect when the server restarts. Restart it now?",
                              new String[] {"Restart", "Later"});
                      // Records that a restart is still owed after the save.
                      saveMessage.set_String(DashboardDesktop.RESTART);
                    }
                  } catch (Exception e) {
                    ILog.SEVERE(
                        this.getClass(),
                        "Cannot save server configuration: "
                            + ServerShell.getInstance().getServerConfigFile().getAbsolutePath(),
                        e);
                  }
                }
              },
              2,
              "Save configuration",
              "Save server configuration?",
              new String[] {"Yes", "No"});
    }
  }

  // ************************************************************************

  private int updateSaveButton(boolean reset) throws PropException {
    // A reset sets the counter to 0 and disables the settings action. Otherwise the counter is
    // incremented, for example 3 becomes 4, and the action is enabled. Writing saveCount is what
    // onSaveCountChange observes.
    int sc = reset ? 0 : (saveCount.get_Integer() + 1);
    saveCount.set_Integer(sc);
    saveSettings.setEnabled(!reset);
    return sc;
  }

  /**
   * Each settings change bumps the counter and enables saving.
   */
  @OnVSAction(name = "updateSave")
  public void onUpdateSave(VSActionEvent event) throws PropException {
    updateSaveButton(false);
  }

  /**
   * Clears the counter and disables saving.
   */
  @OnVSAction(name = "resetSave")
  public void onResetSave(VSActionEvent event) throws PropException {
    updateSaveButton(true);
  }

  /**
   * Looks up a component by its full reference, virtualizes it if needed as in onCreate, and shows
   * or hides it.
   */
  private void setSaveState(String panel, boolean on, AppSessionGyro asg) {
    IVSComponent ic = asg.getRuntimePropFromReference(panel, true);
    if (ic.isPropVirtualized() == false) {
      ic = asg.getVirtualizedVSComponent(ic);
    }
    ic.setVisible(on);
  }

  @OnVSChange(name = "saveCount")
  public void onSaveCountChange(VSChangeEvent event) throws ValueConversionException {
    // The panels are shown while any change is counted and hidden at 0.
    boolean on = saveCount.get_Integer() > 0;
    // These ten references are the same as in setSaveButton. Both lists must be kept in step, or a
    // tab's panel would react to one path but not the other.
    AppSessionGyro asg = (AppSessionGyro) event.getAppSessionGyro();
    setSaveState("ServerAdmin:/vs/log/serverAction", on, asg);
    setSaveState("ServerAdmin:/vs/applications/serverAction", on, asg);
    setSaveState("ServerAdmin:/vs/sessions/serverAction", on, asg);
    setSaveState("ServerAdmin:/vs/users/serverAction", on, asg);
    setSaveState("ServerAdmin:/vs/groups/serverAction", on, asg);
    setSaveState("ServerAdmin:/vs/ports/serverAction", on, asg);
    setSaveState("ServerAdmin:/vs/domains/serverAction", on, asg);
    setSaveState("ServerAdmin:/vs/settings/serverAction", on, asg);
    setSaveState("ServerAdmin:/vs/dashboard/saveSettings", on, asg);
    setSaveState("ServerAdmin:/vs/environments/serverAction", on, asg);
  }

  /** Shows or hides the save panel of every tab. */
  public void setSaveButton(boolean on) throws ValueConversionException {
    // No event is available here, so the gyro is taken from the saveMessage field. This lets
    // onCreate and the change handlers call it alike.
    AppSessionGyro asg = (AppSessionGyro) saveMessage.getAppSessionGyro();
    setSaveState("ServerAdmin:/vs/log/serverAction", on, asg);
    setSaveState("ServerAdmin:/vs/applications/serverAction", on, asg);
    setSaveState("ServerAdmin:/vs/sessions/serverAction", on, asg);
    setSaveState("ServerAdmin:/vs/users/serverAction", on, asg);
    setSaveState("ServerAdmin:/vs/groups/serverAction", on, asg);
    setSaveState("ServerAdmin:/vs/ports/serverAction", on, asg);
    setSaveState("ServerAdmin:/vs/domains/serverAction", on, asg);
    setSaveState("ServerAdmin:/vs/settings/serverAction", on, asg);
    setSaveState("ServerAdmin:/vs/dashboard/saveSettings", on, asg);
    setSaveState("ServerAdmin:/vs/environments/serverAction", on, asg);
  }

  @OnVSChange(name = "save")
  public void onSaveStateChange(VSChangeEvent event) throws ValueConversionException {
    // The panels are shown only for a fresh request: saveMessage idle and the new value true. Any
    // other case hides every panel, including a true that arrives while SAVE or RESTART is already
    // set.
    if (saveMessage.get_String().isEmpty() && ((VSField) event.getSource()).get_Boolean()) {
      saveMessage.set_String(DashboardDesktop.SAVE);
      setSaveButton(true);
    } else {
      setSaveButton(false);
    }
  }

  @OnVSChange(name = "restart")
  public void onRestartStateChange(VSChangeEvent event) throws ValueConversionException {
    // A message other than idle or SAVE, such as RESTART, only hides the panels and returns.
    if (saveMessage.get_String().isEmpty() == false
        && saveMessage.get_String().equals(DashboardDesktop.SAVE) == false) {
      setSaveButton(false);
      return;
    }
    // Setting restart to true upgrades an idle or SAVE message to RESTART and shows the panels.
    // Setting it to false hides them, even while SAVE is pending.
    if (((VSField) event.getSource()).get_Boolean()) {
      saveMessage.set_String(DashboardDesktop.RESTART);
      setSaveButton(true);
    } else {
      setSaveButton(false);
    }
  }

  @OnVSAction(name = "showMenu")
  public void showMenu(VSActionEvent event) {
  }

  /**
   * Runs the sign-in application's account action. It does so only when the reference resolves to
   * a VSAction, and then runs it on its virtualized form for the client session that triggered the
   * event.
   */
  @OnVSAction(name = "menu/account")
  public void onAccount(VSActionEvent event) {
    IAppSessionGyro gyro = event.getAppSessionGyro();
    GProp<?> gprop = gyro.getRuntimePropFromReference("SignIn:/vs/signin/entry/account", true);
    if (gprop instanceof VSAction action) {
      ((VSAction) gyro.getVirtualizedVSComponent(action)).invokeExecute(event.getTriggerClientSessionGyro());
    }
  }

  // ------------------------------------------------------------------------
  // Server panel: update package, restart, update and stop.
  // ------------------------------------------------------------------------

  /** The panel's text for a refused restart, update or stop. */
  private static String refusalText(ServerShell.ExitRefusal refusal) {
    // Maps each refusal reason to the sentence shown in serverMessage. The switch has no default
    // branch.
    return switch (refusal) {
      case UNSUPERVISED ->
          "This server was not started by its service or its start script, so it cannot restart"
              + " itself. Stop it and start it again.";
      case DEVELOPMENT_SERVER -> "This is iiziGo's development server: it is never updated.";
      case NO_UPDATE_PENDING -> "No update is pending: choose an update package first.";
      case UPDATE_REQUEST_FAILED ->
          "The update request could not be written: see the server log.";
      case ALREADY_EXITING -> "The server is going down.";
    };
  }

  /** The signed-in user's id, or "an unknown user" when the session has none. */
  private static String who(VSActionEvent event) {
    // The user id goes into the log lines and the restart and stop requests. The fallback text
    // keeps them readable without a signed-in user.
    SessionUserIdentifier sui = event.getAppSessionGyro().getSessionUserIdentifier();
    return sui != null ? sui.getUserID() : "an unknown user";
  }

  /** The .jar files of the updates directory, sorted by name, one per line. */
  private static String updatePackages(ServerShell server) {
    // The name filter lowercases the name, so ".JAR" also matches. A null result from listFiles is
    // reported with the same text as an empty directory.
    File[] files = server.getUpdatesDirectory().listFiles((File dir, String name) ->
        name.toLowerCase().endsWith(".jar"));
    if (files == null || files.length == 0) {
      return "(none in " + server.getUpdatesDirectory().getAbsolutePath() + ")";
    }
    String[] names = new String[files.length];
    for (int ii = 0; ii < files.length; ii++) {
      names[ii] = files[ii].getName();
    }
    // Sorted so the list order does not depend on the file system, then joined with newlines, as
    // in "a.jar\nb.jar".
    Arrays.sort(names);
    return String.join("\n", names);
  }

  /** The name pattern of an update package for the running flavour and version. */
  static String updatePackageName() {
    // The running flavour decides whether an extra segment is added to the name. The version comes
    // from SystemConfig, and the rest is fixed text shown as a naming hint.
    String flavour = DistributionFlavour.named(DistributionFlavour.running());
    return "iiziServer-" + ("mindus".equals(flavour) ? "mindus-" : "")
        + "distribution-" + SystemConfig.VERSION + ".nnnnn.jar";
  }

  /**
   * The first line of the updater's result file (update.result) in the updates directory, or null
   * when there is no such file.
   */
  private static String lastUpdateResult(ServerShell server) {
    // A missing file gives null, which lets refreshServer fall back to a refusal text.
    File f = new File(server.getUpdatesDirectory(), "update.result");
    if (!f.isFile()) {
      return null;
    }
    try {
      // The whole file is read, but only the first line is kept, trimmed and prefixed. A read
      // error is turned into message text instead of being thrown.
      String s = Files.readString(f.toPath(), StandardCharsets.UTF_8);
      int nl = s.indexOf('\n');
      return "Last update: " + (nl >= 0 ? s.substring(0, nl) : s).trim();
    } catch (IOException e) {
      return "Last update: the result file cannot be read: " + e.getMessage();
    }
  }

  /**
   * The message precedence is: an explicit message, then the last update result, then the restart
   * refusal, then the update refusal, then the empty text.
   */
  private void refreshServer(String message) throws ValueConversionException {
    ServerShell server = ServerShell.getInstance();
    File pending = ServerShell.getPendingUpdate();
    // The supervisor's option string is shown as-is.
    serverSupervisor.set_String(ServerShell.getSupervisor().option);
    serverPending.set_String(pending != null ? pending.getName() : DashboardDesktop.NO_PENDING);
    serverUpdateFiles.set_String(updatePackages(server));
    serverUpdateHint.set_String(updatePackageName());
    // a refusal disables its button and explains why
    ServerShell.ExitRefusal restartRefusal = server.getExitRefusal(100);
    ServerShell.ExitRefusal updateRefusal = server.getExitRefusal(101);
    serverRestart.setEnabled(restartRefusal == null);
    serverUpdate.setEnabled(updateRefusal == null);
    serverStop.setEnabled(server.getExitRefusal(0) == null);
    if (message == null) {
      message = lastUpdateResult(server);
      if (message == null) {
        message = restartRefusal != null ? refusalText(restartRefusal)
            : updateRefusal != null ? refusalText(updateRefusal) : DashboardDesktop.NONE;
      }
    }
    serverMessage.set_String(message);
  }

  /** Restarts the server, with or without the pending update, and shows the answer. */
  private void restartServer(VSActionEvent event, boolean update) {
    // restart returns a refusal or null, and either way the panel is updated. The caught exception
    // can only come from writing the answer to the fields.
    try {
      ServerShell.ExitRefusal refusal =
          ServerShell.getInstance().restart(update, who(event));
      refreshServer(refusal != null ? refusalText(refusal)
          : "The server is " + (update ? "updating and " : "") + "restarting: every connection"
              + " closes in a moment.");
    } catch (ValueConversionException e) {
      ILog.SEVERE(this.getClass(), "Cannot show the server's answer", e);
    }
  }

  /**
   * Rereads the pending update, the package list and the refusals without a message of its own.
   */
  @OnVSAction(name = "dashboard/server/refresh")
  public void onRefreshServer(VSActionEvent event) throws ValueConversionException {
    refreshServer(null);
  }

  @OnVSAction(name = "dashboard/server/choose")
  public void onChooseUpdate(VSActionEvent event) throws ValueConversionException {
    // A file name only, no path: the package must be in the updates directory.
    String name = serverUpdateFile.get_String().trim();
    // An empty name clears the pending update instead of being rejected.
    if (name.isEmpty()) {
      ServerShell.setPendingUpdate(null);
      refreshServer("No update is pending.");
      return;
    }
    // Names containing a separator, or exactly "..", never reach the File constructor, so the
    // chosen package always sits directly in the updates directory.
    if (name.indexOf('/') >= 0 || name.indexOf('\\') >= 0 || name.equals("..")) {
      refreshServer("The update file is a name of the updates directory, not a path: " + name);
      return;
    }
    // The extension check is case-insensitive, like the package list.
    if (!name.toLowerCase().endsWith(".jar")) {
      refreshServer("An update package is a .jar file: " + name);
      return;
    }
    ServerShell server = ServerShell.getInstance();
    File f = new File(server.getUpdatesDirectory(), name);
    // The name must resolve to an existing regular file. Otherwise the message shows the directory
    // that was searched.
    if (!f.isFile()) {
      refreshServer("No such file in the updates directory "
          + server.getUpdatesDirectory().getAbsolutePath() + ": " + name);
      return;
    }
    // The chosen file becomes the pending update that the update handler later names in its
    // dialog, and the choice is logged with the user's id.
    ServerShell.setPendingUpdate(f);
    ILog.INFO(this.getClass(), "Update package chosen in ServerAdmin by " + who(event) + ": "
        + f.getAbsolutePath());
    refreshServer("Update pending: " + name
        + ". Press \"Restart and update\" to install it; the package is verified by the"
        + " updater before anything is written.");
  }

  @OnVSAction(name = "dashboard/server/restart")
  public void onRestartServer(VSActionEvent event) throws ValueConversionException {
    // The refusal is checked before the dialog, so a refused restart never asks for confirmation.
    // restart can still refuse later, and restartServer then shows that refusal.
    ServerShell.ExitRefusal refusal =
        ServerShell.getInstance().getExitRefusal(100);
    if (refusal != null) {
      refreshServer(refusalText(refusal));
      return;
    }
    event.getAppSessionGyro().messageBox(
        (r) -> {
          if (r == 0) {
            restartServer(event, false);
          }
        },
        2,
        "Restart Server",
        "The server restarts now. Every user of every application on this server loses the"
            + " connection, including you. Reload this page in about a minute, when the server has"
            + " restarted. You may have to sign in again.",
        new String[] {"Restart", "Cancel"});
  }

  @OnVSAction(name = "dashboard/server/update")
  public void onUpdateServer(VSActionEvent event) throws ValueConversionException {
    // a refused update does not ask for the password
    ServerShell.ExitRefusal refusal =
        ServerShell.getInstance().getExitRefusal(101);
    if (refusal != null) {
      refreshServer(refusalText(refusal));
      return;
    }
    // The password is cleared from the field before any check, so it never stays in the field
    // after a click, whatever the outcome.
    String password = serverPassword.get_String();
    serverPassword.set_String(DashboardDesktop.NONE);
    if (password.isEmpty()) {
      refreshServer("Enter your password to update the server.");
      return;
    }
    // the signed-in user confirms the update with the password
    SigninResult rc;
    // An IllegalStateException from reauthenticate is treated as "not signed in".
    try {
      rc =
          event
              .getAppSessionGyro()
              .getUserAuthenticationUI()
              .reauthenticate(event.getTriggerClientSessionGyro(), password);
    } catch (IllegalStateException e) {
      refreshServer("You are not signed in.");
      return;
    }
    if (rc != SigninResult.SUCCESS) {
      // Wrong-password results share one text, and other failures show the result name.
      refreshServer(switch (rc) {
        case INVALID_PASSWORD, INVALID_USER_OR_PASSWORD -> "The password is not right.";
        case TOO_MANY_INVALID_LOGINS_RETRY_LATER -> "Too many attempts: try again later.";
        default -> "The password could not be checked: " + rc;
      });
      return;
    }
    // The dialog names the pending package, or "none" when nothing is pending.
    File pending = ServerShell.getPendingUpdate();
    String name = pending != null ? pending.getName() : DashboardDesktop.NO_PENDING;
    event.getAppSessionGyro().messageBox(
        (r) -> {
          if (r == 0) {
            restartServer(event, true);
          }
        },
        2,
        "Update Server",
        "The server installs " + name + " and restarts. Every user of every application on"
            + " this server loses the connection, including you. Reload this page in a few minutes,"
            + " when the update is done. You may have to sign in again.",
        new String[] {"Update", "Cancel"});
  }

  @OnVSAction(name = "dashboard/server/stop")
  public void onStopServer(VSActionEvent event) throws ValueConversionException {
    // Unlike restart and update, no refusal is checked before the dialog. A refusal returned by
    // stop is shown after confirmation, and refreshServer already disables the button while code 0
    // is refused.
    event.getAppSessionGyro().messageBox(
        (r) -> {
          if (r == 0) {
            try {
              ServerShell.ExitRefusal refusal =
                  ServerShell.getInstance().stop(who(event));
              refreshServer(refusal != null ? refusalText(refusal)
                  : "The server is stopping: every connection closes in a moment. Start it"
                      + " again from its service or its start script.");
            } catch (ValueConversionException x) {
              ILog.SEVERE(this.getClass(), "Cannot show the server's answer", x);
            }
          }
        },
        2,
        "Stop Server",
        "The server stops now. Every user of every application on this server loses the"
            + " connection, including you. The server is not restarted: start it again from its"
            + " service or its start script.",
        new String[] {"Stop", "Cancel"});
  }
}

/*
 * Keeps one talk connection to a server host and port and carries several named services over it,
 * passing incoming traffic to the listeners registered for each service name. init builds the
 * nucleus and talk service and registers for network-change events. connect stores the target and
 * schedules a single ConnectServerTask, which calls the talk service and, while the network is
 * down, reschedules itself with a growing delay. The talk callbacks decode each primitive into
 * action, state, data and param JSON and forward them to that service's listeners. Network changes
 * and periodic ticks restart or cancel the schedule.
 */
package cube.impl.connection;

import android.text.TextUtils;

import cube.core.ConnectionChangeReceiver;
import cube.core.ConnectionListener2;
import cube.core.ConnectionListener3;
import cube.core.ConnectionManager;
import cube.core.CubeEngineImpl;
import cube.core.Logger2;
import cube.core.NetworkUtils;
import cube.core.SpUtil;
import cube.core.ThreadPool;
import cube.data.model.common.ResponseState;
import cube.impl.license.CubeLicense;
import cube.service.CubeEngine;
import cube.service.common.CubeState;
import cube.service.user.UserState;
import cube.utils.GsonUtil;

import genie.api.Nucleus;
import genie.api.NucleusConfig;
import genie.api.Servable;
import genie.api.Speakable;
import genie.api.TalkError;
import genie.api.TalkListener;
import genie.api.TalkService;
import genie.core.talk.Primitive;
import genie.core.talk.dialect.ActionDialect;
import genie.core.talk.dialect.DialectFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves both as the manager the engine calls and as the listener that the talk service and the
 * network-change receiver call back into, so one instance sees outgoing requests and incoming
 * events.
 */
public class ConnectionServiceImpl extends ConnectionManager implements ConnectionListener3, TalkListener {
	/**
	 * Maps a service name to its listeners in registration order; a key stays only while its list
	 * is non-empty, because removal drops emptied lists.
	 */
	private HashMap<String, List<ConnectionListener2>> listeners = new HashMap<String, List<ConnectionListener2>>();

	private int MAX_TIMES = Integer.MAX_VALUE;
	/**
	 * Counts connection attempts that passed the init and address check; onConnectionChange resets
	 * it to zero, which restarts the backoff.
	 */
	private int tryTimes = 0;
	/**
	 * Delay in ms before reconnecting after the network comes back.
	 */
	private int SPACE_TIME = 2000;

	/**
	 * Set by each connect and passed through to talkService.call on every attempt.
	 */
	private boolean block = false;

	@Override
	public void updateLicense(CubeLicense license) {
		// Only records the address; nothing reconnects here, so the new host and port are used by
		// the next ConnectServerTask run or by connect().
		this.host = license.getCubeServer().getHost();
		this.port = license.getCubeServer().getTcpPort();
		Logger2.debug("===>host:" + this.host + " port:" + this.port);
	}

	@Override
	public void addConnectionListener(String service, ConnectionListener2 l) {
		// Blank service names and null listeners are ignored; adding the same listener twice
		// stores it twice, so it is then notified twice per event.
		if (!TextUtils.isEmpty(service) && l != null) {
			List<ConnectionListener2> lisList = null;
			if (this.listeners.containsKey(service)) {
				lisList = this.listeners.get(service);
			} else {
				lisList = new ArrayList<ConnectionListener2>();
			}
			lisList.add(l);
			// Needed for the new-list case; for an existing list it reinserts the same reference.
			this.listeners.put(service, lisList);
		}
	}

	@Override
	public void removeConnectionListener(String service, ConnectionListener2 l) {
		if ((!this.listeners.isEmpty()) && (!TextUtils.isEmpty(service)) && (l != null)) {
			if (this.listeners.containsKey(service)) {
				List<ConnectionListener2> lisList = this.listeners.get(service);
				// remove drops only the first matching entry, so a listener added twice stays
				// registered once; the key goes only when this empties the list.
				if ((lisList.remove(l)) && (lisList.isEmpty())) {
					this.listeners.remove(service);
				}
			}
		}
	}

	private TalkService talkService;
	private String host;
	private int port;
	private List<String> services = new ArrayList<String>();
	/**
	 * Default target set: init copies it into services, so connect() with no list calls all of
	 * these.
	 */
	private String[] allServices = new String[]{"SignalingService", "MessageService", "InstructionService",
												"UserService","ConferenceService", "LicenseService",
										 		"WhiteboardService", "ShareDesktopService", "GroupService", "SettingService"};

	@Override
	public boolean isInit() {
		if (this.talkService != null) {
			return true;
		}
		return false;
	}

	@Override
	public void init() {
		// Checked again inside the lock so concurrent callers create only one nucleus and talk
		// service.
		if (this.talkService == null) {
			synchronized (this) {
				if (this.talkService == null) {
					NucleusConfig config = new NucleusConfig();
					nucleus = Nucleus.createNucleus(config);
					talkService = nucleus.getTalkService();
					services.clear();
					// Resets the target to every default service, discarding any list from an
					// earlier connect.
					Collections.addAll(services, allServices);
					// Registered before any call so callbacks from the first connection attempt
					// reach this instance.
					talkService.addListener(this);
				}
			}
			ConnectionChangeReceiver.getInstance().register(this);
		}
	}

	@Override
	public void destroy() {
		// The pending attempt is cancelled directly rather than through releaseConnectionSchedule,
		// which would also call disConnected; the hangup follows just below.
		if (this.serverCallTask != null) {
			ThreadPool.cancel2(serverCallTask);
			this.serverCallTask = null;
		}
		if (talkService != null) {
			// After this block isInit is false, so the checked methods throw until init runs
			// again.
			talkService.hangup(host, port, true);
			talkService.removeListener(this);
			talkService = null;
		}
		if (nucleus != null) {
			nucleus.destroy();
			nucleus = null;
		}
		this.services.clear();

		ConnectionChangeReceiver.getInstance().unregister(this);
	}

	@Override
	public boolean isConnected() {
		checkException();
		boolean flag = true;
		// True only if every service in the current target list reports called; an empty list
		// yields true.
		for (String service : services) {
			if (!talkService.isCalled(service)) {
				flag = false;
				break;
			}
		}
		return flag;
	}

	@Override
	public boolean isConnected(List<String> services) {
		checkException();
		boolean flag = true;
		// The parameter shadows the field, so only the given names are checked; an empty list
		// yields true.
		for (String service : services) {
			if (!talkService.isCalled(service)) {
				flag = false;
				break;
			}
		}
		return flag;
	}

	@Override
	public boolean isConnected(String service) {
		checkException();
		return talkService.isCalled(service);
	}

	@Override
	public void disConnected(List<String> services) {
		checkException();
		// Only services already called have their listener cleared; the connection itself is not
		// hung up.
		if (!services.isEmpty()) {
			for (String service : services) {
				if (talkService.isCalled(service)) {
					talkService.clearListener(service);
				}
			}
		} else {
			Logger2.warn("servers is empty");
		}
	}

	@Override
	public void disConnected() {
		checkException();
		// Hangs up the whole host and port, affecting every service carried over it.
		talkService.hangup(host, port, true);
	}

	@Override
	public void connect() {
		Logger2.debug("connect all service");
		// Reuses the stored address and, since null keeps it, the current service list, without
		// blocking.
		connect(this.host, this.port, null, false);
	}

	@Override
	public void connect(final String host, final int port, List<String> services, boolean block) {
		checkException();
		this.block = block;
		this.host = host;
		this.port = port;
		// A null list keeps the previous target list; a non-null list replaces it.
		if (services != null) {
			this.services.clear();
			this.services.addAll(services);
		}

		Logger2.debug("connect service " + host + " " + port);

		// Forced, so any pending attempt is released (and the connection hung up) before a new one
		// is scheduled with no delay; repeated connect calls never hold more than one task.
		createConnectionSchedule(0, true);
	}

	@Override
	public List<Servable> getServers() {
		return talkService.getServers();
	}

	@Override
	public boolean send(String service, String action, JSONObject jsonObject, byte[] data) {
		Logger2.debug("发送---模块:" + service + " 指令:" + action + " 参数:" + Logger2.format(jsonObject));

			// Returns true only when the service is called and the action is handed to speak;
			// otherwise it starts a full reconnect if the engine has started and returns false, so
			// the caller must resend.
			if (isConnected(service)) {
				ActionDialect actDialect = new ActionDialect(action);
				actDialect.addParam("param", jsonObject);
				actDialect.addParam("data", data);
				talkService.speak(service, actDialect);
				return true;
		} else {

			if (CubeEngine.getInstance().isStarted()){
				Logger2.debug("恢复连接");
				connect();
			}else {
				Logger2.debug("引擎未启动");
			}
		}

		return false;
	}

	// 发送数据
	@Override
	public boolean send(String service, String action, JSONObject jsonObject) {
		// Truncation affects only the logged copy; the full jsonObject is sent.
		String param = jsonObject.toString();
		if (param.length() > 1000) {
			param = param.substring(0, 1000);
		}
		Logger2.debug("发送参数---模块:" + service + " ---指令:" + action + " ---参数:\n" + param);

		// Same flow as the overload above, without a data parameter.
		if (isConnected(service)) {
			ActionDialect actDialect = new ActionDialect(action);
			actDialect.addParam("param", jsonObject);
			talkService.speak(service, actDialect);
			return true;
		} else {

			if (CubeEngine.getInstance().isStarted()){
				Logger2.debug("恢复连接");
				connect();
			}else {
				Logger2.debug("引擎未启动");
			}
		}

		return false;
	}

	@Override
	public void sleep() {
		goSleep();
	}

	@Override
	public void wakeup() {
		goWakeup();
	}

	private void goSleep() {
		Logger2.debug("进入后台");
		// Notifies the server only for a logged-in user with a stored id; going through send means
		// that while disconnected the request is dropped and a reconnect started instead.
		String userName = SpUtil.getCubeId();
		UserState state = CubeEngine.getInstance().getSession().userState;
		if ((TextUtils.isEmpty(userName)) || (state != UserState.LoginSucceed)) {
			return;
		}

		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("name", userName);
		} catch (JSONException e) {
			Logger2.logException(e);
		}
		send("UserService", "sleep", jsonObject);
	}

	private void goWakeup() {
		Logger2.debug("回到前台");
		String userName = SpUtil.getCubeId();
		UserState state = CubeEngine.getInstance().getSession().userState;
		if ((TextUtils.isEmpty(userName)) || (state != UserState.LoginSucceed)) {
			return;
		}

		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("name", userName);
		} catch (JSONException e) {
			Logger2.logException(e);
		}
		send("UserService", "wakeup", jsonObject);
	}

	public void onListened(Speakable speakable, String service, Primitive primitive) {
		// Each getter asks the dialect factory to decode the primitive again; a missing state,
		// data or param section yields an empty object.
		String action = getAction(primitive);
		JSONObject state = getState(primitive);
		JSONObject data = getData(primitive);
		JSONObject param = getParam(primitive);
		String msg = data.toString();
		if (msg.length() > 1000) {
			msg = msg.substring(0, 1000);
		}
		Logger2.debug("接收数据---模块:" + service + " ---指令:" + action + " ---状态:"+ state.toString()+ " ---数据:\n" + msg);

		if (!TextUtils.isEmpty(service)) {
			if (this.listeners.containsKey(service)) {
				List<ConnectionListener2> listeners = this.listeners.get(service);
				if ((null != listeners) && (!listeners.isEmpty())) {
					Iterator<ConnectionListener2> it = listeners.iterator();
					while (it.hasNext()) {
						// Incoming messages go to onMessage of each listener of this service, in
						// registration order.
						it.next().onMessage(service,action,state,data);
					}
				}
			}
		}

		// Only replies whose action ends in -ack are checked, and a code other than 200 is only
		// logged, not turned into an error callback.
		if (action.endsWith("-ack")) {
			ResponseState responseState = GsonUtil.toBean(state, ResponseState.class);
			int code = responseState.code;
			if (code != 200) {
				Logger2.warn("" + service + ": " + action + " state code is not 200! state:" + state + " data:" + data + " param:" + param);
			}
		}
	}

	public void onSpoke(Speakable speakable, String service, Primitive primitive) {
		getAction(primitive);
		getState(primitive);
		getData(primitive);
	}

	public void onSpeakAck(Speakable speakable, String service, Primitive primitive) {
		// Acknowledgements are forwarded to each listener of the service as onNotify.
		String action = getAction(primitive);
		JSONObject state = getState(primitive);
		JSONObject data = getData(primitive);
		getParam(primitive);

		if (!TextUtils.isEmpty(service)) {
			if (this.listeners.containsKey(service)) {
				List<ConnectionListener2> listeners = this.listeners.get(service);
				if ((null != listeners) && (!listeners.isEmpty())) {
					Iterator<ConnectionListener2> it = listeners.iterator();
					while (it.hasNext()) {
						it.next().onNotify(service, action, state, data);
					}
				}
			}
		}
	}

	public void onSpeakTimeout(Speakable speakable, String service, Primitive primitive) {
		String action = getAction(primitive);
		JSONObject state = getState(primitive);
		JSONObject data = getData(primitive);
		JSONObject param = getParam(primitive);

		// A timed-out request is logged as a warning and then forwarded through onSync with its
		// action, state and data.
		Logger2.warn("模块:" + service + " ---指令:" + action + " ---状态:"+ state+ " ---参数:"+param + " ---数据:\n" + Logger2.format(data));

		if (!TextUtils.isEmpty(service)) {
			if (this.listeners.containsKey(service)) {
				List<ConnectionListener2> listeners = this.listeners.get(service);
				if ((null != listeners) && (!listeners.isEmpty())) {
					Iterator<ConnectionListener2> it = listeners.iterator();
					while (it.hasNext()) {
						it.next().onSync(service, action, state, data);
					}
				}
			}
		}
	}

	public void onContacted(Speakable speakable, List<String> services) {
		Logger2.debug("服务连接成功:" + services);
		for (int i = 0; i < services.size(); i++) {
			if (!TextUtils.isEmpty(services.get(i))) {
				if (this.listeners.containsKey(services.get(i))) {
					List<ConnectionListener2> listeners = this.listeners.get(services.get(i));
					if ((null != listeners) && (!listeners.isEmpty())) {
						Iterator<ConnectionListener2> it = listeners.iterator();
						while (it.hasNext()) {
							it.next().onDisconnected(services);
						}
					}
				}
			}
		}
	}

	/**
	 * 停止监听服务
	 */
	public void onQuitted(Speakable speakable, List<String> services) {
		// Releasing first cancels any pending attempt and hangs up; no reconnect is scheduled
		// here, so that is left to onTimeTick or a network change.
		Logger2.debug("停止服务:" + services);
		releaseConnectionSchedule();
		for (int i = 0; i < services.size(); i++) {
			if (!TextUtils.isEmpty(services.get(i))) {
				if (this.listeners.containsKey(services.get(i))) {
					List<ConnectionListener2> listeners = this.listeners.get(services.get(i));
					if ((null != listeners) && (!listeners.isEmpty())) {
						Iterator<ConnectionListener2> it = listeners.iterator();
						while (it.hasNext()) {
							// Each listener of each quitted service gets onError with code 1020.
							it.next().onError(services.get(i),new TalkError(1020));
						}
					}
				}
			}
		}
	}

	/**
	 * 监听服务出错
	 */
	public void onFailed(Speakable speakable, List<String> services, TalkError talkError) {
		Logger2.error("连接服务错误:" + talkError.getErrorCode());
		// Clearing the task field here is what lets the next onTimeTick that finds services not
		// called schedule a new attempt.
		releaseConnectionSchedule();
		for (int i = 0; i < services.size(); i++) {
			if (!TextUtils.isEmpty(services.get(i))) {
				if (this.listeners.containsKey(services.get(i))) {
					List<ConnectionListener2> listeners = this.listeners.get(services.get(i));
					if ((null != listeners) && (!listeners.isEmpty())) {
						Iterator<ConnectionListener2> it = listeners.iterator();
						while (it.hasNext()) {
							// The talk error is passed through to listeners unchanged.
							it.next().onError(services.get(i), talkError);
						}
					}
				}
			}
		}
	}

	// 网络改变监听回调
	@Override
	public void onConnectionChange(boolean isConn) {
		Logger2.debug("onConnectionChange:" + isConn);
		// Without stored credentials network changes are ignored entirely.
		if (!SpUtil.hasCredentials()) {
			return;
		}

		tryTimes = 0;

		if (isConn) {
			((CubeEngineImpl) CubeEngine.getInstance()).setState(CubeState.START);
			// Release comes first so the field is cleared and the non-forced schedule below is not
			// skipped; the attempt runs SPACE_TIME (2000 ms) later.
			releaseConnectionSchedule();
			createConnectionSchedule(SPACE_TIME, false);
		} else {
			// On network loss the pending attempt is cancelled and the connection hung up before
			// the engine is marked PAUSE.
			releaseConnectionSchedule();
			((CubeEngineImpl) CubeEngine.getInstance()).setState(CubeState.PAUSE);
		}
	}

	@Override
	public void onTimeTick(int tick5min) {
		// isInit is checked before isConnected so the latter cannot throw; the schedule takes
		// effect only if no task is currently held.
		if ((isNetworkAvailable()) && (isInit()) && (!isConnected())) {
			createConnectionSchedule(0, false);
		}
	}

	private ConnectServerTask serverCallTask = null;

	/**
	 * Nothing is scheduled without stored credentials, even when forced. The task field stays set
	 * after its task runs, so a non-forced call does nothing until onFailed, onQuitted, a network
	 * change or a forced call releases it.
	 */
	private void createConnectionSchedule(int spaceTime, boolean force) {
		Logger2.debug("spaceTime:" + spaceTime + " user:" + SpUtil.hasCredentials() + " serverCallTask:"+serverCallTask+" force:"+force);
		if (SpUtil.hasCredentials()) {
			if (force) {
				releaseConnectionSchedule();
			}
			synchronized (this) {
				// The lock ensures at most one ConnectServerTask is held at a time.
				if (serverCallTask == null) {
					serverCallTask = new ConnectServerTask();
					Logger2.debug("execute connect schedule");
					ThreadPool.schedule2(serverCallTask, spaceTime);
				}else {
					Logger2.debug("serverCallTask is not null");
				}
			}
		} else {
			Logger2.debug("user is not init");
		}
	}

	private Nucleus nucleus;

	private synchronized void releaseConnectionSchedule() {
		// Hangs up only when a task is held, so a second release in a row does nothing.
		if (this.serverCallTask != null) {
			Logger2.debug("releaseConnectionSchedule");
			ThreadPool.cancel2(serverCallTask);
			disConnected();
			serverCallTask = null;
		}
	}

	/**
	 * One connection attempt; it reads the outer host, port, services, block and tryTimes when it
	 * runs, not when it was scheduled.
	 */
	class ConnectServerTask extends TimerTask {
		private ConnectServerTask() {
		}

		@Override
		public void run() {
			Logger2.debug("ConnectionService-->ConnectServer: start \nhost:" + host + " port:" + port + " TRY_TIMES:" + tryTimes + " services:" + services);
			if (tryTimes > MAX_TIMES) {
				Logger2.error("tryTimes out:" + tryTimes + " talkService != null:" + (talkService != null) + " host:" + host + " port:" + port);
				releaseConnectionSchedule();
				((CubeEngineImpl) CubeEngine.getInstance()).setState(CubeState.PAUSE);
				return;
			}
			// Without init, a host or a positive port it only logs and does not retry, and
			// tryTimes is left unchanged.
			if ((isInit()) && (!TextUtils.isEmpty(host)) && (port > 0)) {
				tryTimes += 1;
				if (!isNetworkAvailable()) {
					Logger2.debug("cannot connect server, network is not available");
					// Releasing here also hangs up and clears the field, so the forced reschedule
					// below can install a new task.
					releaseConnectionSchedule();
					// Backoff grows linearly at 4000 ms per try. On the 3rd try tryTimes is 3, so
					// the wait is 12000 ms.
					int spaceTime = tryTimes * 2 * 2 * 1000;
					createConnectionSchedule(spaceTime, true);
					return;
				}
				// The result of call is only logged; the outcome reaches listeners through the
				// talk callbacks above.
				if (talkService.call(host, port, services, block)) {
					Logger2.debug("call service!");
				}
			} else {
				Logger2.debug("please init ConnectionService! isInit:" + isInit() + " host:" + host + " port:" + port);
			}
		}
	}

	private boolean isNetworkAvailable() {
		// A missing context counts as no network.
		return (CubeEngine.getInstance().getContext() != null) && (NetworkUtils.isAvailable(CubeEngine.getInstance().getContext()));
	}


	// 获取数据
	private JSONObject getParam(Primitive primitive) {
		// A missing param section yields an empty object rather than null.
		ActionDialect actDialect = DialectFactory.getInstance().createActionDialect(primitive);
		JSONObject jsonObject = new JSONObject();
		if (actDialect.containsParam("param"))
			jsonObject = actDialect.getParamAsJson("param");
		return jsonObject;
	}

	private JSONObject getState(Primitive primitive) {
		ActionDialect actDialect = DialectFactory.getInstance().createActionDialect(primitive);
		JSONObject jsonObject = new JSONObject();
		if (actDialect.containsParam("state"))
			jsonObject = actDialect.getParamAsJson("state");
		return jsonObject;
	}

	private JSONObject getData(Primitive primitive) {
		ActionDialect actDialect = DialectFactory.getInstance().createActionDialect(primitive);
		JSONObject jsonObject = new JSONObject();
		if (actDialect.containsParam("data"))
			jsonObject = actDialect.getParamAsJson("data");
		return jsonObject;
	}

	// 获取指令
	private String getAction(Primitive primitive) {
		ActionDialect actDialect = DialectFactory.getInstance().createActionDialect(primitive);
		// The action is the dialect's name, such as an -ack reply that onListened checks.
		return actDialect.getName();
	}

	private void checkException() {
		// Guards isConnected, disConnected and connect, and send through isConnected; getServers
		// and the callbacks have no such check.
		if (!isInit()) {
			throw new RuntimeException("ConnectionService is not init");
		}
	}
}

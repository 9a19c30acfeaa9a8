package cn.evvaza.maoxin;

/**
 * 直播会话事件分发：持有当前 MainActivity，把事件 JSON 经 MainActivity.dispatchJs
 * 投递为 window.__qymLiveEvent(json)。未 attach 时 dispatch 不做任何事。
 */
public class LiveEventBus {

    private static MainActivity host;

    static void attach(MainActivity activity) { host = activity; }
    static void dispatch(String eventJson) {
        // Reads host once so the null check and the call use the same reference.
        MainActivity a = host;
        if (a != null) a.dispatchJs("__qymLiveEvent", eventJson);
    }
}

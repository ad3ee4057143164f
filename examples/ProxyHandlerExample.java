import com.volcengine.VolcApiEngine.events.ProxyInvocationHandlerImpl;
import com.volcengine.VolcApiEngine.runtime.MessageSender;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProxyHandlerExample {
    public interface RoomListener {
        void onUserJoined(String roomId, String userId);
        void onNetworkQuality(String userId, int quality);
        int onRequestVolume();
        default String describe() { return "a room listener"; }
    }

    @Test
    public void run() {
        MessageSender toDart = (instanceId, eventName, args) ->
                System.out.println("to Dart: " + instanceId + " " + eventName + " " + Arrays.toString(args));
        List<String> events = new ArrayList<>(List.of("onUserJoined"));
        RoomListener listener = (RoomListener) Proxy.newProxyInstance(RoomListener.class.getClassLoader(),
                new Class<?>[]{RoomListener.class},
                new ProxyInvocationHandlerImpl(toDart, RoomListener.class, "listener-1", new Object[]{events}));

        System.out.println("registered onUserJoined:");
        listener.onUserJoined("room-1", "alice");
        System.out.println("unregistered onNetworkQuality: (nothing sent)");
        listener.onNetworkQuality("alice", 3);
        System.out.println("default describe(): " + listener.describe());
        System.out.println("int onRequestVolume(): " + listener.onRequestVolume());
        System.out.println("toString(): " + listener);
    }
}

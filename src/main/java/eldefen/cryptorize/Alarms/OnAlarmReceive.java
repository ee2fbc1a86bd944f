package eldefen.cryptorize.Alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/** Fires when the wait that the backend asked for is over. */
public class OnAlarmReceive extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Toast.makeText(context, "You can play again", Toast.LENGTH_LONG).show();
    }
}

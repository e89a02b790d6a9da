/*
 * Binds to a service in another app, asks it over Messenger for a Bluetooth address, and reports
 * that address as a BluetoothDevice through the abstract discovery callback. startDiscovery binds,
 * and only after a successful bind does it record the context and start a poller.
 * onServiceConnected then registers the reply messenger and requests the address, and
 * IncomingHandler turns the reply into a device. While a device is known, the poller repeats the
 * report on each tick until stopDiscovery unregisters, unbinds and clears the state. mContext
 * doubles as the started flag, so a second start or a second stop only logs and returns.
 */
package com.ralrevio.connector.conn.stacks.btle;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.util.threading.Handler;
import com.ralrevio.connector.util.threading.RunPoller;

abstract class TimexChecker {
    
    private final static Logger L = new Logger("TimexChecker");
    
      /**
       * Message codes used both for the requests sent to the service and for the replies matched
       * in handleMessage; their values have to agree with the bound service.
       */
      private static final int IDE_BTS_MSG_REGISTER_CLIENT = 111;
  private static final int IDE_BTS_MSG_UNREGISTER_CLIENT = 112;
  private static final int IDE_BTS_MSG_GET_ADDRESS = 113;

  /**
   * Fixed name reported with the device, because the service reply carries only an address.
   */
  private static final String DEVICE_NAME = "RUNx50 abcd";
  
  private final Messenger mIncomingMessenger;
  private final RunPoller mPoller;
  /**
   * Set from the address reply and read by the poller; null means no device is known yet.
   */
  BluetoothDevice mTimexDevice = null;
  private Context mContext;
  private Messenger mTimexConnectedService = null;
  
  protected abstract void onTimexDiscovered(String advertisedName, BluetoothDevice device);
  
  TimexChecker() {
      mIncomingMessenger = new Messenger(new IncomingHandler("Timex"));
      // Given an interval of 1000, it repeats the last known device on each tick, so the callback
      // keeps firing while discovery is active and not only once when the reply arrives.
      mPoller = RunPoller.main(1000, "TimexChecker", new Runnable() {
          @Override
          public void run() {
              if (mTimexDevice != null) {
                  onTimexDiscovered(DEVICE_NAME, mTimexDevice);
              }
          }
      });
  }

  void startDiscovery(Context context) {
      // A non-null context means discovery is running. It is set only after a successful bind.
      if (mContext != null) {
          L.i("startDiscovery already started");
          return;
      }
          
      Intent intent = new Intent();
      intent.setComponent(new ComponentName("com.timex.TimexConnected",
              "com.idevicesllc.bluetooth.smart.IDE_BTS_Service"));
      intent.setAction("com.idevicesllc.bluetooth.smart.IDE_BTS_Service.action_bind_external");
      
      // An exception from bindService is logged and treated like a false result, which leaves
      // discovery stopped.
      boolean bindService = false;
      try {
          bindService = context.bindService(intent, mTimexConnection,
                          Context.BIND_AUTO_CREATE);
      } catch (Exception e) {
          L.e("startDiscovery Exception", e.getMessage());
          e.printStackTrace();
      }
      
      if (bindService) {
          L.i("startDiscovery bindService OK");
          mContext = context;
          mPoller.start();
      } else {
          L.w("startDiscovery bindService NOK");
      }
  }

  void stopDiscovery() {
      if (mContext == null) {
          L.i("stopDiscovery already stopped");
          return;
      }
      
      // The unregister message is sent only while the service connection is up, but unbinding
      // happens either way.
      if (mTimexConnectedService != null) {
          try {
              Message msg = Message.obtain(null, IDE_BTS_MSG_UNREGISTER_CLIENT);
              msg.replyTo = mIncomingMessenger;
              mTimexConnectedService.send(msg);
          } catch (RemoteException e) {
              L.e("stopDiscovery RemoteException", e.getMessage());
              e.printStackTrace();
          }
      }
      
      L.i("stopDiscovery OK");
      mContext.unbindService(mTimexConnection);
      mContext = null;
      // Clearing the device here means a later restart reports nothing until a new address reply
      // arrives.
      mTimexDevice = null;
      mPoller.stop();
  }

  private final ServiceConnection mTimexConnection = new ServiceConnection() {

      @Override
      public void onServiceConnected(ComponentName className, IBinder service) {
          L.i("onServiceConnected");

          // Registration is sent first so the service has the reply messenger, and then the
          // address request follows with the same reply target.
          mTimexConnectedService = new Messenger(service);
          try {
              Message msg = Message.obtain(null, IDE_BTS_MSG_REGISTER_CLIENT);
              msg.replyTo = mIncomingMessenger;
              mTimexConnectedService.send(msg);

              msg = Message.obtain(null, IDE_BTS_MSG_GET_ADDRESS);
              msg.replyTo = mIncomingMessenger;
              mTimexConnectedService.send(msg);
          } catch (RemoteException e) {
              L.e("onServiceConnected RemoteException", e.getMessage());
              e.printStackTrace();
          }
      }

      @Override
      public void onServiceDisconnected(ComponentName className) {
          L.e("onServiceDisconnected");
          // Only the messenger is dropped. The context stays set, so stopDiscovery still unbinds
          // later.
          mTimexConnectedService = null;
      }
  };

  private class IncomingHandler extends Handler {

      public IncomingHandler(String threadName) {
          super(threadName);
      }

      @Override
      public void handleMessage(Message msg) {

          switch (msg.what) {
          case IDE_BTS_MSG_UNREGISTER_CLIENT:
              L.i("handleMessage IDE_BTS_MSG_UNREGISTER_CLIENT");
              // An unregister message from the service triggers a full local stop, including the
              // unbind.
              stopDiscovery();
              break;

          case IDE_BTS_MSG_GET_ADDRESS:
              L.i("handleMessage IDE_BTS_MSG_GET_ADDRESS");
              try {
                  Bundle data = msg.getData();
                  String address = data.getString("com.idevicesllc.bluetooth.smart.IDE_BTS_Service.bluetooth_mac_address");
                  // A missing or malformed address fails checkBluetoothAddress and is ignored,
                  // which leaves any earlier device in place.
                  if (BluetoothAdapter.checkBluetoothAddress(address)) {
                      BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
                      // Uses the default adapter rather than one from the context, and reports at
                      // once instead of waiting for the next poll.
                      mTimexDevice = btAdapter.getRemoteDevice(address);
                      onTimexDiscovered(DEVICE_NAME, mTimexDevice);
                  }
              } catch (Exception e) {
                  L.e("handleMessage Exception", e.getMessage());
                  e.printStackTrace();
              }
              break;
          default:
              super.handleMessage(msg);
              break;
          }
      }
  }
}

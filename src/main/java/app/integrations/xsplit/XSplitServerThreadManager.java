/*
 * Runs a background thread that listens on the configured port and starts one
 * XSplitCommunicationThreadInstance per accepted client, keeping every instance in a list. That
 * list also answers scene requests from the event bus: if no instance reports a connection, a
 * not-available event is posted. cancel() unregisters from the bus, stops the client threads and
 * closes the sockets, which unblocks accept() and ends run().
 */
package app.integrations.xsplit;

import app.core.utilities.Pref;
import app.integrations.xsplit.msg.RequestXsplitScenes;
import app.integrations.xsplit.msg.XSplitConnectionNotAvailableEvent;
import app.utils.PubSub;

import com.google.common.eventbus.Subscribe;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class XSplitServerThreadManager extends Thread {

    private int port;
    /**
     * Starts true so run() enters its loop; cancel() and a failed accept both clear it.
     */
    private AtomicBoolean isRunning = new AtomicBoolean(true);
    private ServerSocket serverSocket = null;
    private Socket socket = null;
    private ArrayList<XSplitCommunicationThreadInstance> listOfInstances = new ArrayList<>();

    public XSplitServerThreadManager(){
        // The port is read once here, so a later preference change only applies to a new manager.
        port = Pref.get().getXsplitPort();
        PubSub.get().register(this);
    }

    @Override
    public void run() {

        try {
            serverSocket = new ServerSocket(port);

            // The flag is tested only after accept() returns, so stopping depends on closing the
            // server socket, not on clearing the flag alone.
            while (isRunning.get()) {
                socket = serverSocket.accept();
                XSplitCommunicationThreadInstance instance = new XSplitCommunicationThreadInstance(socket);
                synchronized (listOfInstances) {
                    listOfInstances.add(instance);
                }
                instance.start();
            }

        } catch (IOException ex) {
            // Also reached when cancel() closes the server socket.
            isRunning.set(false);
        }

    }

    @Subscribe
    public void onRequestXSplitScenes(RequestXsplitScenes evt){
        handleConnectionGuard();
    }

    private void handleConnectionGuard(){

        // Starts true so an empty list, with no client ever accepted, also posts the not-available
        // event.
        boolean notifyNoConnection = true;

        synchronized (listOfInstances) {
            for(XSplitCommunicationThreadInstance instance: listOfInstances){
                if(instance.isConnected()){
                    notifyNoConnection = false;
                }
            }
        }

        if(notifyNoConnection){
            PubSub.get().post(new XSplitConnectionNotAvailableEvent());
        }

    }

    public void cancel(){

        PubSub.get().unregister(this);

        synchronized (listOfInstances) {
            for(XSplitCommunicationThreadInstance instance: listOfInstances){
                instance.cancel();
                instance.interrupt();
            }
        }

        if(serverSocket != null){
            try{
                serverSocket.close();
                serverSocket = null;
            }catch (IOException e){

            }
        }

        // Catching Exception also absorbs the NullPointerException raised when no client was ever
        // accepted and socket is still null.
        try{
            socket.close();
            socket = null;
        }catch (Exception e){

        }

        isRunning.set(false);
    }

}

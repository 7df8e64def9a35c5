/*
 * Owns one accepted local socket. The constructor starts a reader thread whose listener sends each
 * incoming JSON line to handleIncomingMessage, which routes it by its "type" field. A process list
 * is published through PubSub, and an application change is forwarded to PageManager. Outgoing
 * text goes through queueMessage, which puts important messages first and drains the queue one
 * writer at a time. run only keeps the thread alive until kill, or until the client disconnects
 * and the reader ends, and then closes the writer, the socket and the reader.
 */
package app.os.macos;

import app.core.logging.Logger;
import app.core.pages.PageManager;
import app.section.pages.autonav.processlist.ListOfProcInfoAvailableMsg;
import app.utils.PubSub;
import app.utils.Tools;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class MacOsSocketConnectionThread extends Thread {

    private Socket socket;
    private MacOsSocketConnectionMessageReaderThread reader;
    private PrintWriter writer;
    private boolean isRunning = true;
    private ArrayList<String> queue = new ArrayList<String>();
    private AtomicBoolean isSending = new AtomicBoolean(false);
    
    public MacOsSocketConnectionThread(Socket connectionSocket){
        socket = connectionSocket;
        try{
            // If either stream call throws, the error is logged and the fields not yet assigned
            // stay null.
            reader = new MacOsSocketConnectionMessageReaderThread(socket.getInputStream(), new MacOsSocketConnectionMessageReaderThread.Listener() {
                @Override
                public void onNewMessage(String message) {
                    handleIncomingMessage(message);
                } 
            });
            reader.start();
            writer = new PrintWriter(socket.getOutputStream());
        }catch (Exception e) {
            Logger.get().logError("Connection", "Cannot create the incoming processing of the connection: "+e.getMessage());
            e.printStackTrace();
        }
    }
    
    protected void handleIncomingMessage(String msg) {
        if(msg == null) return;
        try {
            // Lines that are not valid JSON, or that lack "type", are dropped; parse errors are
            // only logged.
            JSONObject msgJson = new JSONObject(msg); 
            if(msgJson.has("type")) {
                switch(msgJson.getString("type")) {
                    case "listOfActiveProcesses":
                        handleListOfActiveProcesses(msgJson);
                        break; 
                    case "applicationChanged":
                        handleApplicationChanged(msgJson);
                        break;
                    default:
                        break; 
                }
            }
        } catch(Exception e) {
            Logger.get().log("Services", "Failed to parse MacOS services message: "+e.getMessage());
        } 
    }

    private void handleListOfActiveProcesses(JSONObject msg) {
        Logger.get().logError("Services", "Active Processes received " + msg.toString());
        // getJSONArray throws if "data" is missing or is not an array; handleIncomingMessage
        // catches and logs that.
        PubSub.get().post(new ListOfProcInfoAvailableMsg(msg.getJSONArray("data")));
    }
    

    private void handleApplicationChanged(JSONObject msg) { 
        Logger.get().logError("Services", "App Changed " + msg.toString());
        if(msg.has("data")) {
            JSONObject data = msg.optJSONObject("data");
            if(data != null) {
                // optString returns an empty string when the key is absent, so the blank check
                // skips the page change. For example, data
                // {"applicationPath":"/Applications/X.app"} calls tryAutoChangePage with that
                // path.
                String processName = data.optString("applicationPath");
                if(processName != null && !processName.isBlank()) {
                    PageManager.get().tryAutoChangePage(processName);
                }
            }
        }
    }

    @Override
    public void run(){
        // Keeps the thread alive by checking the flag every 100 ms until kill, or until the reader
        // ends with the client's connection, which then closes this side of it too.
        while(isRunning && reader.isAlive()){
            Tools.sleep(100);
        }
        kill();
    }

    public void queueMessage(String msg, boolean isImportant){
        // Important messages go to the front, so they are sent before messages already waiting.
        if(isImportant){
            this.queue.add(0, msg);
        }else{
            this.queue.add( msg);
        }

        trySendingMessageFromQueue();
    }
    
    private void trySendingMessageFromQueue(){
        // compareAndSet lets only one caller drain at a time. Each pass sends one message,
        // releases the flag, then recurses for the next one.
        if(this.isSending.compareAndSet(false, true)){
            if(this.queue.size() > 0){
                String msg = this.queue.remove(0);
                this.writer.println(msg);
                this.writer.flush();
                this.isSending.set(false);
                trySendingMessageFromQueue();
            }else{
                this.isSending.set(false);
                //just in case of a good race condition
                if(this.queue.size() > 0){
                    trySendingMessageFromQueue();
                }
            }
        }
    }

    public void kill(){
        this.isRunning = false;
        // Closing the socket afterwards makes the reader's blocked readLine fail, which ends its
        // loop.
        this.reader.kill();
        try {
            this.writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            this.socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}

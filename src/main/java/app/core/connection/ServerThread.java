/*
 * Starts the app-wide background services, then listens on the legacy port and gives each accepted
 * connection its own HandleOldConnectionWarningToMobileThread. The constructor registers it on
 * PubSub, so its handlers play and stop audio, restart OBS, reconnect Twitch chat with a growing
 * back-off, restart EventSub, and kill the chat listener on app close. Port and IP start as the
 * wifi port and the local IP; run switches them to the old port and the current interface IP
 * before binding. cancel unregisters and closes the listening socket.
 */
package app.core.connection;

import app.categories.media.localevents.RequestPlayAudioEvent;
import app.categories.media.localevents.RequestStopAudioEvent;
import app.core.filewatcher.FileWatcherManager;
import app.core.localevents.AppIsClosingMessage;
import app.core.logging.Logger;
import app.core.utilities.Pref;
import app.integrations.obs.msg.RequestStartObsEvent;
import app.integrations.obs.v2.Obs;
import app.integrations.photoshop.Photoshop;
import app.integrations.slobs.v2.StreamlabsOBS;
import app.integrations.streamelements.StreamElements;
import app.integrations.twitch.TwitchApi;
import app.integrations.twitch.TwitchWebSocketKeepAlive;
import app.integrations.twitch.msg.TwitchChatDisconnectedMessage;
import app.integrations.twitch.msg.TwitchEventSubDisconnectedMessage;
import app.integrations.xsplit.XSplitServerThreadManager;
import app.utils.OSUtils;
import app.utils.PubSub;
import app.utils.StateStore;
import app.utils.Tools;

import com.google.common.eventbus.Subscribe;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;

public class ServerThread extends Thread {

	private ServerSocket serverSocket;
    /**
     * Players that have not finished yet: each removes itself when its media ends, and a stop
     * event clears the whole list.
     */
    ArrayList<MediaPlayer> mediaplayers = new ArrayList<MediaPlayer>();
    private StateStore store = StateStore.getInstance();
    private String serverIp = Tools.getLocalIp();
    /**
     * The constructor overwrites this with the wifi port, and run overwrites it with the old port
     * before binding.
     */
    private int serverPort = 12134;

    private TwitchWebSocketKeepAlive chatlistener = null; // reference variable for later manual killing of chat listener
    /**
     * Wait in milliseconds before the next chat reconnect attempt; it doubles after each failure
     * up to 60000 and returns to 2000 on success.
     */
    private long twitchDelay = 2000L;

    private final Object twitchLock = new Object();

    private XSplitServerThreadManager xsplitThread;
    
    public ServerThread() throws IOException {
    	this.serverPort = Pref.get().getPortWifi();
        
        // Registration happens here, so events can be delivered before run has started or the
        // socket is bound.
        PubSub.get().register(this);
    }

    public void run() {

        //Starting FileWatcherManager for file trigger detection
        FileWatcherManager.get();

        // These services start before the bind, so they keep running even when binding fails and
        // run returns early.
        TwitchApi.startTwitchListening();
        this.initObsThread();
        this.initXsplitThread();
        
        //Start SLOBS
        StreamlabsOBS.get();
        //StreamElements
        if (OSUtils.isWindowsOs()) {
            StreamElements.get();
        }
        //Photoshop
        Photoshop.get();

        Logger.get().startLogGrooming();


        try {

        	this.serverPort = Pref.get().getPortOld();
            this.serverIp = Tools.getCurrentNetworkInterface().getIp();

            // Binds only to the current interface's IP with a backlog of 50, so connections made
            // to the machine's other addresses on this port are refused.
            serverSocket = new ServerSocket(this.serverPort, 50, InetAddress.getByName(this.serverIp));
            //No timeout
            serverSocket.setSoTimeout(0);

        } catch (UnknownHostException e1) {
            Logger.get().logError("Connection", "Server - creating socket error (Unknown host): " + this.serverPort + " | " + this.serverIp + " | " + e1.getLocalizedMessage());
            return;
        } catch (IOException e) {
            // A bind failure such as the port already being taken ends run with no listener; the
            // services started above stay up.
            Logger.get().logError("Connection", "Touch Portal Already running, restoring current running Touch Portal instance... ");
            return;
        } catch (Exception e) {
            // Any other setup error is only logged; the loop below still runs and, while
            // serverSocket is null, logs and sleeps one second per pass.
            Logger.get().logError("Connection", "Server setup error: " + this.serverPort + " | " + this.serverIp  + " | " + e.getMessage());
        }


		// Each accepted socket is handed to its own thread so the next accept isn't blocked, but
		// the one-second sleep after every pass limits accepts to about one per second.
		while(true) {
		try {
			
			
		    if (serverSocket != null) {
				
				Logger.get().log("Connection", "Old Server running (" + this.serverPort + " | " + this.serverIp + ")... ");
				Socket socket;
	            socket = serverSocket.accept();
	            HandleOldConnectionWarningToMobileThread thread = new HandleOldConnectionWarningToMobileThread(socket);
	            thread.start();
			}else {
				try {
					Logger.get().log("Connection", "Server is null... " + this.serverPort + " | " + this.serverIp  + " |");
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		} catch(SocketException s) {
			// A SocketException is logged and accept is retried after the pause, unless the
			// socket has been closed.
			Logger.get().logError("Connection", "Server B running error:  " + s.getMessage() + " | " + s.getLocalizedMessage());
			if (serverSocket.isClosed()) {
				return;
			}
		} catch (SocketTimeoutException s) {
			// With a timeout of 0, accept never times out, so this branch isn't reached through
			// the timeout set above.
			Logger.get().logError("Connection", "Server B running error: timeout");
			return;
		} catch (IOException e) {
			Logger.get().logError("Connection", "Server B running error:  " + e.getMessage() + " | " + e.getLocalizedMessage());
			return;
        } catch (Exception e) {
            Logger.get().logError("Connection", "Server B running error: "+ this.serverPort + " | " + this.serverIp + " | " + e.getMessage());
            return;
        }

			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
    }

    /**
     * Unregistering first stops further events from reaching this instance; closing the socket
     * makes a blocked accept throw, and an IOException from close is ignored.
     */
    public void cancel() {
        try {
            PubSub.get().unregister(this);
            if (serverSocket != null) {
        	    serverSocket.close();
            }
        } catch (IOException e) {

        }
    }

	private void playAudio(String audioFile, int volume) {

        //Converting path to URI
        String uri = "";
        if ((audioFile.contains("http://") || audioFile.contains("https://"))) {
            try {

                URL url = new URL(audioFile);
                Path mp3 = Files.createTempFile("now-playing", ".mp3");
                mp3.toFile().deleteOnExit();
                HttpURLConnection httpcon = (HttpURLConnection)url.openConnection();
                httpcon.addRequestProperty("User-Agent", "TouchPortal");

                try (InputStream stream = httpcon.getInputStream()){
                    Files.copy(stream, mp3, StandardCopyOption.REPLACE_EXISTING);
                }

                uri = mp3.toFile().toURI().toString();
            } catch (IOException e) {
                Logger.get().logError("Media Playback", "Playing url mp3: "+e.getMessage());
            }

        }else {
            File audio = new File(audioFile);
            uri = audio.toURI().toASCIIString();
            if (!audio.exists()) {
                Logger.get().logError("Media Playback", "Cannot play file which does not exists: " + audioFile);
                return;
            }
        }

        Media hit = new Media(uri);

        MediaPlayer mediaPlayer = new MediaPlayer(hit);

        mediaPlayer.setVolume(volume * 0.01);

        // The player removes itself from the list and frees its resources when it ends, so the
        // list only holds players that are still going.
        mediaPlayer.setOnEndOfMedia(new java.lang.Runnable() {
            @Override
            public void run() {
                mediaplayers.remove(mediaPlayer);
                mediaPlayer.dispose();
            }
        });
        // Errors are only logged; the failed player stays in the list until a stop event clears
        // it.
        mediaPlayer.setOnError(new Runnable() {
            @Override
            public void run() {
                Logger.get().logError("Media Playback", "Error: ("+mediaPlayer.getError().getType()+") " + mediaPlayer.getError().getMessage());
            }
        });

        mediaPlayer.play();

        mediaplayers.add(mediaPlayer);
    }

	private void stopAudio(MediaPlayer mediaPlayer) {
        if (mediaPlayer != null) {
            // Any player not yet disposed is stopped; the caller clears the list
            // afterwards.
            if (mediaPlayer.getStatus() != MediaPlayer.Status.DISPOSED) {
                mediaPlayer.stop();
            }
            mediaPlayer = null;
        }
    }

    private void initObsThread() {
        Obs.get();
    }

    @Subscribe
    public void onRequestStartObsEvent(RequestStartObsEvent event) {
        Obs.get().restart();

    }


    private void initXsplitThread() {
    	
        try {
            xsplitThread = new XSplitServerThreadManager();
            xsplitThread.start();
        } catch (Exception e) {
            if (xsplitThread != null) {
                xsplitThread.cancel();
            }
            System.out.println("ERROR - Could not run the xsplit thread: " + e.getMessage());
        }
    }

    @Subscribe
    public void onRequestPlayAudioEvent(RequestPlayAudioEvent event) {

        playAudio(event.getAudioFile(), event.getVolumePercentage());
    }

    @Subscribe
    public void onRequestStopAudioEvent(RequestStopAudioEvent event) {

        // Each player is stopped and disposed here, and the list is then emptied, so the
        // end-of-media handlers no longer reach these players through it.
        for (MediaPlayer mediaplayer : mediaplayers) {
            stopAudio(mediaplayer);
            mediaplayer.dispose();
        }
        mediaplayers.clear();
    }

    @Subscribe
    public void onTwitchChatDisconnectedMessage(TwitchChatDisconnectedMessage message) {
        // If broadcast is disconnected, listener attempts to reconnect on a new thread again
        Thread notOnUiThread = new Thread(new Runnable(){

            public void run(){
                synchronized (twitchLock) {

                // remove reference to killed listener
                if(chatlistener != null) {
                    // The old listener is soft-killed and dropped before a new one is started.
                    chatlistener.softKill();
                    chatlistener = null;
                }


                // Without a non-blank access token the attempt gives up without rescheduling.
                if (TwitchApi.getAccessToken() != null && !TwitchApi.getAccessToken().trim().isEmpty()) {
                    chatlistener = TwitchApi.startTwitchChatListener();// start a new listener


                    // On failure it sleeps for the current delay, doubles the delay, and re-posts
                    // the disconnect message so this handler runs again: 2000, 4000, 8000, 16000,
                    // 32000, then capped at 60000 ms.
                    if(chatlistener == null) {

                        Logger.get().log("Twitch", "Twitch chat re-initialization failed... Trying again later. " + twitchDelay);

                        try {
                            Thread.sleep(twitchDelay);
                        }catch (InterruptedException e) {
                            //Nothing really
                        }
                        //Creating an increasing delay up to 1 minute
                        twitchDelay = Math.min(60000, twitchDelay*2);

                        PubSub.get().post(new TwitchChatDisconnectedMessage());

                    }else {
                        twitchDelay = 2000L;
                    }
                }else {
                    Logger.get().log("Twitch", "Twitch chat re-initialization failed... No credentials present.");
                }
                }

            }
        });

        notOnUiThread.start();
    }

    @Subscribe
    public void onTwitchEventSubDisconnectedMessage(TwitchEventSubDisconnectedMessage message) {
        Logger.get().log("Twitch", "|EventSub| Broadcast Disconnected message received, starting EventSub listener again...");

        // The EventSub listener is restarted on a separate thread after every disconnect, with no
        // delay or back-off.
        Thread notOnUiThread = new Thread(new Runnable(){

            public void run(){
                TwitchApi.startTwitchEventSubListener();

            }
        });

        notOnUiThread.start();
    }

    public String getServerIp() {
        return this.serverIp;
    }

    /**
     * run replaces this value with the current interface IP before binding, so a value set before
     * run is lost.
     */
    public void setServerIp(String serverIp) {
        this.serverIp = serverIp;
    }

    //Method to help shutting down the twitch chatlistener
    @Subscribe
    public void onAppIsClosingMessage(AppIsClosingMessage message) {
        if(chatlistener != null) {
            chatlistener.kill();
        }
    }
}

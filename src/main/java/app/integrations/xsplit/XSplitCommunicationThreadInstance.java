/*
 * Runs one WebSocket connection with the XSplit plugin on its own thread. run answers the HTTP
 * upgrade handshake, sends the start-up requests, then loops reading frames, decoding them in
 * parse and routing each text payload through handle. A payload either becomes an
 * XSplitMessageReceivedEvent posted on PubSub or, when it is JSON, directly updates streaming,
 * recording and scene state. In the other direction, the @Subscribe handlers receive requests
 * posted on PubSub and write each one to the client as an unmasked text frame through send. The
 * isRunning flag and the socket are shared by the reading thread and cancel, which ends the loop
 * by closing the socket.
 */
package app.integrations.xsplit;

import app.core.logging.Logger;
import app.core.states.StateAwarenessManager;
import app.core.states.States;
import app.integrations.xsplit.msg.RequestXSplitSceneChangeEvent;
import app.integrations.xsplit.msg.RequestXSplitSourceToggleEvent;
import app.integrations.xsplit.msg.RequestXSplitStartBroadcastEvent;
import app.integrations.xsplit.msg.RequestXSplitStopBroadcastEvent;
import app.integrations.xsplit.msg.RequestXSplitToggleMicMuteEvent;
import app.integrations.xsplit.msg.RequestXSplitToggleSpeakerMuteEvent;
import app.integrations.xsplit.msg.RequestXsplitScenes;
import app.integrations.xsplit.msg.SetXSplitRecordingStateMessage;
import app.integrations.xsplit.msg.SetXSplitStreamingStateMessage;
import app.integrations.xsplit.msg.XSplitMessageReceivedEvent;
import app.integrations.xsplit.msg.XSplitPushToLiveMessage;
import app.integrations.xsplit.msg.XSplitSetNoiseSuppressionMsg;
import app.integrations.xsplit.msg.XSplitSetSilenceDetectionMsg;
import app.integrations.xsplit.msg.XSplitSetVolumeDefaultMicMsg;
import app.integrations.xsplit.msg.XSplitSetVolumeDefaultSpeakerMsg;
import app.integrations.xsplit.msg.XSplitTestEvent;
import app.utils.PubSub;
import app.utils.StateStore;

import com.google.common.eventbus.Subscribe;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class XSplitCommunicationThreadInstance extends Thread
{
    /**
     * The single client connection. The read loop and every send use it, and closing it is what
     * ends the thread.
     */
    private Socket socket;

    /**
     * Starts true so run enters its loop. It is cleared by cancel or by the error branches in run,
     * and isConnected reports it.
     */
    private AtomicBoolean isRunning = new AtomicBoolean(true);

    /**
     * Set once run has written the handshake response. send refuses to write frames before then.
     */
    private AtomicBoolean isHandshakeDone = new AtomicBoolean(false);

    public XSplitCommunicationThreadInstance(Socket socket)
    {
        System.out.println("TouchPortal XSplit communication thread instance created...");

        this.socket = socket;

        // Registering here lets the @Subscribe methods below receive PubSub events as soon as the
        // object exists, even before run has started. cancel and the error branches in run undo
        // it.
        PubSub.get().register(this);
    }

    @Override
    public void run()
    {
        // After the inner loop breaks on an empty message the socket is already closed. This outer
        // loop then comes round again, getInputStream throws on the closed socket, and the
        // IOException branch unregisters the object and clears the flag.
        while(isRunning.get())
        {
            try
            {
                InputStream input = socket.getInputStream();
                OutputStream output = socket.getOutputStream();

                // The handshake must come first, because the client sends an HTTP upgrade request
                // and expects the 101 response before any frame is exchanged.
                doHandShake(input, output);
                isHandshakeDone.set(true);
                retrieveInitialInformation(input, output);

                // Bytes read past the end of one frame are kept here for the next pass.
                byte[] pending = new byte[0];

                while(true)
                {
                    ByteArrayOutputStream data = new ByteArrayOutputStream();
                    byte[] byteArray = new byte[1024];

                    String msg = "";
                    int result = 0;

                    data.write(pending, 0, pending.length);

                    // Keeps reading until the collected bytes hold one whole frame, so a frame
                    // split over several reads is gathered first. At end of stream read returns
                    // -1, and write with a negative length throws IndexOutOfBoundsException, which
                    // the second catch treats as a closed connection.
                    while (frameLength(data.toByteArray()) < 0) //Read as long as you need
                    {
                        result = input.read(byteArray);
                        data.write(byteArray, 0, result);
                    }

                    // parse decodes exactly the first frame, and the bytes after it wait for the
                    // next pass. An empty payload, such as a zero-length frame, is taken as the
                    // end of the session.
                    byte[] received = data.toByteArray();
                    int frameEnd = frameLength(received);
                    pending = Arrays.copyOfRange(received, frameEnd, received.length);
                    msg = parse(Arrays.copyOf(received, frameEnd));

                    if(msg.isEmpty())
                    {
                        System.out.println("TouchPortal XSplit communication thread instance TERMINATED...");
                        socket.close();
                        break;
                    }

                    handle(msg);

                    data.close();
                    data = null;
                }
            }
            catch(IOException err)
            {
                // Any read, write or handshake failure ends the connection, including the one
                // caused when cancel closes the socket. The object leaves PubSub, the socket is
                // closed with close errors ignored, and the cleared flag stops the outer loop.
                PubSub.get().unregister(this);

                try
                {
                    socket.close();
                }
                catch(IOException e)
                {
                }

                isRunning.set(false);
            }
            catch(IndexOutOfBoundsException | IllegalStateException e)
            {
                // Raised by requireRemaining when a frame claims more bytes than arrived, by
                // the buffer write at end of stream, or by the handshake when the key header is
                // missing. It is handled exactly like an I/O failure.
                PubSub.get().unregister(this);

                try
                {
                    socket.close();
                }
                catch(IOException e1)
                {
                }

                isRunning.set(false);
            }
        }
    }

    /**
     * Sends the two start-up requests right after the handshake. The stream parameters are not
     * used, because send writes straight to the socket. A failure here is only printed, and the
     * read loop still starts.
     */
    private void retrieveInitialInformation(InputStream input, OutputStream output)
    {
        try
        {
            // Send request for scenes
            send("TP001");

            send("TP003");

        }
        catch(IOException e)
        {
            System.out.println("Error - Could not send request for scenes list");
        }
    }

    /**
     * Routes one decoded text payload by its shape. A payload containing the (tp) separator is
     * split into a type and a body and posted on PubSub. Anything else is parsed as a JSON object
     * whose type field selects a state update.
     */
    private void handle(String msg)
    {
        Logger.get().log("XSplit", "Incoming: " + msg);

        // Example: "TP950(tp)abc" gives the tokens "TP950" and "abc". Any tokens after the second
        // are dropped.
        String[] tokens = msg.split("\\(tp\\)");

        if(tokens.length > 1)
        {
            String msgType = tokens[0];
            String msgBody = tokens[1];

            // Dispatch the event
            XSplitMessageReceivedEvent event = new XSplitMessageReceivedEvent(msgType, msgBody);
            PubSub.get().post(event);
        }
        else  // JSON or regular
        {
            try
            {
                // A payload that is not JSON, or that has no string type, throws here and is only
                // logged by the catch below. Type values not listed in the switch have no effect.
                JSONObject jsonMsg = new JSONObject(msg);

                String type = jsonMsg.getString("type");

                String channel = "";

                switch(type)
                {
                    case "TP900": // XSplit Streaming Started
                        // optString yields an empty string when channel is missing, so the empty
                        // check skips the update. Matching is a case-insensitive substring test
                        // and the first matching branch wins, so a channel named "Twitch Local
                        // Recording" sets the recording state, not the Twitch one.
                        channel = jsonMsg.optString("channel");

                        if(channel != null && !channel.isEmpty())
                        {
                            if(channel.toLowerCase().contains("Local Recording".toLowerCase()))
                            {
                                StateAwarenessManager.getInstance().updateState(States.STATE_XSPLIT_RECORDING.id, "Recording");
                            }
                            else if(channel.toLowerCase().contains("Twitch".toLowerCase()))
                            {
                                StateAwarenessManager.getInstance().updateState(States.STATE_XSPLIT_TWITCH_STREAMING.id, "Live");
                            }
                            else if(channel.toLowerCase().contains("Facebook".toLowerCase()))
                            {
                                StateAwarenessManager.getInstance().updateState(States.STATE_XSPLIT_FACEBOOK_STREAMING.id, "Live");
                            }
                            else if(channel.toLowerCase().contains("YouTube".toLowerCase()))
                            {
                                StateAwarenessManager.getInstance().updateState(States.STATE_XSPLIT_YOUTUBE_STREAMING.id, "Live");
                            }
                            else if(channel.toLowerCase().contains("Restream".toLowerCase()))
                            {
                                StateAwarenessManager.getInstance().updateState(States.STATE_XSPLIT_RESTREAM_STREAMING.id, "Live");
                            }
                            else if(channel.toLowerCase().contains("Periscope".toLowerCase()))
                            {
                                StateAwarenessManager.getInstance().updateState(States.STATE_XSPLIT_PERISCOPE_STREAMING.id, "Live");
                            }
                            else if(channel.toLowerCase().contains("YouNow".toLowerCase()))
                            {
                                StateAwarenessManager.getInstance().updateState(States.STATE_XSPLIT_YOUNOW_STREAMING.id, "Live");
                            }
                            else if(channel.toLowerCase().contains("Ustream".toLowerCase()))
                            {
                                StateAwarenessManager.getInstance().updateState(States.STATE_XSPLIT_USTREAM_STREAMING.id, "Live");
                            }
                            else if(channel.toLowerCase().contains("GoodGame".toLowerCase()))
                            {
                                StateAwarenessManager.getInstance().updateState(States.STATE_XSPLIT_GOODGAME_STREAMING.id, "Live");
                            }
                            else if(channel.toLowerCase().contains("Custom RTMP".toLowerCase()))
                            {
                                StateAwarenessManager.getInstance().updateState(States.STATE_XSPLIT_CUSTOM_RTMP_STREAMING.id, "Live");
                            }
                        }
                        break;
                    case "TP901": // XSplit Streaming Stopped

                        // Uses the same match order as TP900, but sets the stopped values instead.
                        channel = jsonMsg.optString("channel");

                        if(channel != null && !channel.isEmpty())
                        {
                            if(channel.toLowerCase().contains("Local Recording".toLowerCase()))
                            {
                                StateAwarenessManager.getInstance().updateState(States.STATE_XSPLIT_RECORDING.id, "Not Recording");
                            }
                            else if(channel.toLowerCase().contains("Twitch".toLowerCase()))
                            {
                                StateAwarenessManager.getInstance().updateState(States.STATE_XSPLIT_TWITCH_STREAMING.id, "Not Live");
                            }
                            else if(channel.toLowerCase().contains("Facebook".toLowerCase()))
                            {
                                StateAwarenessManager.getInstance().updateState(States.STATE_XSPLIT_FACEBOOK_STREAMING.id, "Not Live");
                            }
                            else if(channel.toLowerCase().contains("YouTube".toLowerCase()))
                            {
                                StateAwarenessManager.getInstance().updateState(States.STATE_XSPLIT_YOUTUBE_STREAMING.id, "Not Live");
                            }
                            else if(channel.toLowerCase().contains("Restream".toLowerCase()))
                            {
                                StateAwarenessManager.getInstance().updateState(States.STATE_XSPLIT_RESTREAM_STREAMING.id, "Not Live");
                            }
                            else if(channel.toLowerCase().contains("Periscope".toLowerCase()))
                            {
                                StateAwarenessManager.getInstance().updateState(States.STATE_XSPLIT_PERISCOPE_STREAMING.id, "Not Live");
                            }
                            else if(channel.toLowerCase().contains("YouNow".toLowerCase()))
                            {
                                StateAwarenessManager.getInstance().updateState(States.STATE_XSPLIT_YOUNOW_STREAMING.id, "Not Live");
                            }
                            else if(channel.toLowerCase().contains("Ustream".toLowerCase()))
                            {
                                StateAwarenessManager.getInstance().updateState(States.STATE_XSPLIT_USTREAM_STREAMING.id, "Not Live");
                            }
                            else if(channel.toLowerCase().contains("GoodGame".toLowerCase()))
                            {
                                StateAwarenessManager.getInstance().updateState(States.STATE_XSPLIT_GOODGAME_STREAMING.id, "Not Live");
                            }
                            else if(channel.toLowerCase().contains("Custom RTMP".toLowerCase()))
                            {
                                StateAwarenessManager.getInstance().updateState(States.STATE_XSPLIT_CUSTOM_RTMP_STREAMING.id, "Not Live");
                            }
                        }
                        break;
                    case "TP950": // Received scenes
                        // The stored scene list is cleared and rebuilt only when scenes is
                        // present, so a TP950 message without it keeps the previous list.
                        if(jsonMsg.has("scenes"))
                        {
                            XSplitApi.get().clearScenes();
                            JSONArray scenesJsonArray = jsonMsg.getJSONArray("scenes");

                            for(int i = 0; i < scenesJsonArray.length(); i ++)
                            {
                                XSplitScene xsplitScene = XSplitScene.fromJson(scenesJsonArray.getJSONObject(i));

                                XSplitApi.get().addScene(xsplitScene);
                            }
                        }

                        // Runs whether or not the message carried scenes.
                        XSplitApi.saveIsUsed();

                        break;
                    case "TP910":  // Current scene on change
                        // An empty or missing scene name leaves the stored state unchanged.
                        String scene = jsonMsg.optString("scene");
                        if(!scene.isEmpty())
                        {
                            StateStore.getInstance().setStringState("STATE_ID_ON_XSPLIT_SCENE_CHANGED", scene);
                        }
                        break;
                }
            }
            catch(Exception e)
            {
                Logger.get().logError("XSplit", "Cannot parse received message: " + e.getMessage());
            }
        }
    }

    /**
     * Stops the connection from another thread. It unregisters from PubSub, clears the flag and
     * closes the socket; closing makes a read blocked in run throw, so the thread leaves its loop.
     * Errors from close are ignored.
     */
    public void cancel()
    {
        PubSub.get().unregister(this);

        isRunning.set(false);

        try
        {
            socket.close();
        }
        catch(IOException e)
        {

        }
    }

    /**
     * Each handler below runs when a matching event is posted on PubSub and turns it into one
     * frame through send. If the write fails, the error is logged and the event is dropped.
     */
    @Subscribe
    public void onXsplitTestEvent(XSplitTestEvent event)
    {
        try
        {
            send("TP001");
        }
        catch(IOException e)
        {
            Logger.get().logError("XSplit", "Could not send test information to client plugin");
        }
    }

    @Subscribe
    public void onRequestScenes(RequestXsplitScenes event)
    {
        try
        {
            // Sends the same TP001 request used at start-up, so the scene request can be repeated
            // at any time.
            send("TP001");
        }
        catch(IOException e)
        {
            Logger.get().logError("XSplit", "Could not send request for scenes list");
        }
    }

    @Subscribe
    public void onRequestXSplitSceneChangeEvent(RequestXSplitSceneChangeEvent event)
    {
        try
        {
            // The frame text is built by XSplitApi from the scene name carried by the event.
            send(XSplitApi.createSceneSelectMessage(event.getSceneName()));
        }
        catch(IOException e)
        {
            Logger.get().logError("XSplit", "Could not send request for scenes selection");
        }
    }

    @Subscribe
    public void onXSplitSetVolumeDefaultSpeakerMsg(XSplitSetVolumeDefaultSpeakerMsg msg)
    {
        try
        {
            send(XSplitApi.createSetVolumeMessage(msg.getVolume()));
        }
        catch(IOException e)
        {
            Logger.get().logError("XSplit", "Could not send request for set speaker volume");
        }
    }

    @Subscribe
    public void onXSplitSetVolumeDefaultMicMsg(XSplitSetVolumeDefaultMicMsg msg)
    {
        try
        {
            send(XSplitApi.createSetVolumeMicMessage(msg.getVolume()));
        }
        catch(IOException e)
        {
            Logger.get().logError("XSplit", "Could not send request for set volume mic");
        }
    }

    @Subscribe
    public void onXSplitSetSilenceDetectionMsg(XSplitSetSilenceDetectionMsg msg)
    {
        try
        {
            send(XSplitApi.createSwitchSilenceDetectionMessage(msg.isEnabled()));
        }
        catch(IOException e)
        {
            Logger.get().logError("XSplit", "Could not send request for silence detection");
        }
    }

    @Subscribe
    public void onXSplitSetNoiseSuppressionMsg(XSplitSetNoiseSuppressionMsg msg)
    {
        try
        {
            send(XSplitApi.createSwitchNoiseSuppressionMessage(msg.isEnabled()));
        }
        catch(IOException e)
        {
            Logger.get().logError("XSplit", "Could not send request for noise suppression");
        }
    }

    @Subscribe
    public void onRequestXSplitSourceToggleEvent(RequestXSplitSourceToggleEvent event)
    {
        try
        {
            // The frame is built by XSplitApi from the source id carried by the event.
            send(XSplitApi.createSourceSelectMessage(event.getSourceId()));
        }
        catch(IOException e)
        {
            Logger.get().logError("XSplit", "Could not send request for scenes selection");
        }
    }

    @Subscribe
    public void onSetXSplitRecordingStateMessage(SetXSplitRecordingStateMessage msg)
    {
       try
       {
           // The action type is passed through unchanged, and XSplitApi decides what each value
           // means.
           send(XSplitApi.createRecordingActiontMessage(msg.getActionType()));
       }
       catch (IOException e)
       {
           Logger.get().logError("XSplit",  "Could not send request for recording change: " + e.getMessage());
       }
    }

    @Subscribe
    public void onSetXSplitStreamingStateMessage(SetXSplitStreamingStateMessage msg)
    {
        try
        {
            // Action type 1 starts the broadcast, anything else stops it
            if(msg.getActionType() == 1)
            {
                send(XSplitApi.createStartBroadcastMessage(msg.getBroadcaster()));
            }
            else
            {
                send(XSplitApi.createStopBroadcastMessage(msg.getBroadcaster()));
            }
        }
        catch (IOException e)
        {
            Logger.get().logError("XSplit",  "Could not send request for recording change: " + e.getMessage());
        }
    }

    @Subscribe
    public void onRequestXSplitStartBroadcastEvent(RequestXSplitStartBroadcastEvent event)
    {
        try
        {
            // Here the event type fixes the direction, unlike onSetXSplitStreamingStateMessage,
            // and only the broadcast type is forwarded.
            send(XSplitApi.createStartBroadcastMessage(event.getBroadcastType()));
        }
        catch (IOException e)
        {
            Logger.get().logError("XSplit",  "Could not send start recording action");
        }
    }

    @Subscribe
    public void onRequestXSplitStopBroadcastEvent(RequestXSplitStopBroadcastEvent event)
    {
        try
        {
            send(XSplitApi.createStopBroadcastMessage(event.getBroadcastType()));
        }
        catch (IOException e)
        {
            Logger.get().logError("XSplit",  "Could not send start recording action");
        }
    }

    @Subscribe
    public void onRequestXSplitToggleSpeakerMuteEvent(RequestXSplitToggleSpeakerMuteEvent event)
    {
        try
        {
            // Sends a fixed code with no arguments. The mic mute handler uses TP100 and
            // push-to-live uses TP400 in the same way.
            send("TP101");
        }
        catch (IOException e)
        {
            Logger.get().logError("XSplit",  "Could not send request for speaker mute toggle");
        }
    }

    @Subscribe
    public void onRequestXSplitToggleMicMuteEvent(RequestXSplitToggleMicMuteEvent event)
    {
        try
        {
            send("TP100");
        }
        catch (IOException e)
        {
            Logger.get().logError("XSplit",  "Could not send request for mic mute toggle");
        }
    }

    @Subscribe
    public void onXSplitPushToLiveMessage(XSplitPushToLiveMessage event)
    {
        try
        {
            send("TP400");
        }
        catch (IOException e)
        {
            Logger.get().logError("XSplit",  "Could not send request for mic mute toggle");
        }
    }

    /**
     * Wraps a string in a single unmasked WebSocket text frame and writes it straight to the
     * socket's output stream. Payload bytes are UTF-8, and the length
     * fields count bytes, not characters. Example: "TP001" is 5 bytes, so the header is the two
     * bytes 129 and 5, and seven bytes are written in total. Before the handshake response has
     * been written it throws IOException instead of writing.
     */
    public void send(String mess) throws IOException
    {
        System.out.println("-- XSplit Send -- " + mess);

        if (!isHandshakeDone.get())
        {
            throw new IOException("Handshake not complete");
        }

        byte[] rawData = mess.getBytes(Charset.forName("UTF-8"));

        int frameCount  = 0;
        byte[] frame = new byte[10];

        // FIN bit plus text opcode
        frame[0] = (byte) 129;

        // Lengths from 0 to 125 fit in the second header byte. The mask bit stays 0 because frames
        // sent to the client are not masked.
        if (rawData.length <= 125)
        {
            frame[1] = (byte) rawData.length;
            frameCount = 2;
        }
        else if (rawData.length >= 126 && rawData.length <= 65535)
        {
            // The code 126 means a 16-bit big-endian length follows in the next two bytes. For a
            // 300-byte payload, frame[2] is 1 and frame[3] is 44, since 1*256+44 = 300, and four
            // header bytes precede the payload.
            frame[1] = (byte) 126;
            int len = rawData.length;
            frame[2] = (byte)((len >> 8 ) & (byte)255);
            frame[3] = (byte)(len & (byte)255);
            frameCount = 4;
        }
        else
        {
            // The code 127 means a 64-bit length field follows in the next eight bytes.
            frame[1] = (byte) 127;
            int len = rawData.length;
            frame[2] = (byte)((len >> 56 ) & (byte)255);
            frame[3] = (byte)((len >> 48 ) & (byte)255);
            frame[4] = (byte)((len >> 40 ) & (byte)255);
            frame[5] = (byte)((len >> 32 ) & (byte)255);
            frame[6] = (byte)((len >> 24 ) & (byte)255);
            frame[7] = (byte)((len >> 16 ) & (byte)255);
            frame[8] = (byte)((len >> 8 ) & (byte)255);
            frame[9] = (byte)(len & (byte)255);
            frameCount = 10;
        }

        // Header and payload are copied into one array so a single write sends the whole frame.
        int bLength = frameCount + rawData.length;

        byte[] reply = new byte[bLength];

        int bLim = 0;

        for(int i = 0; i < frameCount; i ++)
        {
            reply[bLim] = frame[i];
            bLim ++;
        }

        for(int i = 0; i < rawData.length; i ++)
        {
            reply[bLim] = rawData[i];
            bLim ++;
        }

        socket.getOutputStream().write(reply);
        socket.getOutputStream().flush();
        System.out.println("-- XSplit Send END -- " + mess);
    }

    /**
     * Reads the client's HTTP upgrade request up to the blank line that ends its headers and
     * answers with a 101 response. The accept value is the Base64 form of the SHA-1 digest of the
     * client key followed by the WebSocket protocol's fixed GUID; the client checks it before
     * treating the connection as open. A request that does not start with GET gets no reply.
     */
    private static void doHandShake(InputStream inputStream, OutputStream outputStream) throws UnsupportedEncodingException
    {
        String data = new Scanner(inputStream,"UTF-8").useDelimiter("\\r\\n\\r\\n").next();

        Matcher get = Pattern.compile("^GET").matcher(data);

        if (get.find())
        {
            // The dot does not match a carriage return or line feed, so the captured key stops at
            // the end of its header line.
            Matcher match = Pattern.compile("Sec-WebSocket-Key: (.*)", Pattern.CASE_INSENSITIVE).matcher(data);
            match.find();

            byte[] response = null;

            try
            {
                Base64.Encoder enc = Base64.getEncoder();

                response = ("HTTP/1.1 101 Switching Protocols\r\n"
                        + "Connection: Upgrade\r\n"
                        + "Upgrade: websocket\r\n"
                        + "Sec-WebSocket-Accept: "
                        + enc.encodeToString(MessageDigest.getInstance("SHA-1")
                        .digest((match.group(1) + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11")
                                .getBytes("UTF-8")))
                        + "\r\n\r\n").getBytes("UTF-8");
            }
            catch (NoSuchAlgorithmException e)
            {
                e.printStackTrace();
            }

            try
            {
                outputStream.write(response, 0, response.length);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Decodes the first WebSocket frame in raw into text. It reads the two header bytes, an
     * optional 16-bit extended length, the optional four-byte mask and then the payload, which is
     * unmasked and decoded as UTF-8. Bytes after that first frame are ignored.
     */
    public String parse(byte[] raw)
    {

        ByteBuffer buf = ByteBuffer.wrap(raw);
        requireRemaining(buf, 2);
        byte header = buf.get();

        boolean fin = (header & (byte) 128) != 0;
        boolean rsv1 = (header & (byte) 64) != 0;
        boolean rsv2 = (header & (byte) 32) != 0;
        boolean rsv3 = (header & (byte) 16) != 0;
        byte opcode = (byte) (header & 15);
        byte maskAndLength = buf.get();
        boolean isMasked = (maskAndLength & 128) != 0;
        // Masking with 127 drops the mask bit and leaves the 7-bit length code, from 0 to 127.
        int payloadLengthCode = (byte) (127 & maskAndLength);


        int actualMessageLength = 0;
        if (payloadLengthCode == 126)
        {
            requireRemaining(buf, 2);
            byte one = buf.get();
            byte two = buf.get();
            byte[] combi = new byte[2];
            combi[0] = one;
            combi[1] = two;
            // Signum 1 reads the two bytes as an unsigned big-endian number, so 0x01 0x2C gives
            // 300 and never a negative value.
            BigInteger ui = new BigInteger(1, combi);
            actualMessageLength = ui.intValue();
        } else
        {
            actualMessageLength = payloadLengthCode;
        }

        byte[] maskingKey = null;
        if (isMasked)
        {
            maskingKey = new byte[4];
            requireRemaining(buf, 4);
            buf.get(maskingKey, 0, 4);
        }

        // Every read is checked first, so a frame that claims more bytes than arrived throws
        // IndexOutOfBoundsException, which run treats as a lost connection.
        requireRemaining(buf, actualMessageLength);
        byte[] msg = new byte[actualMessageLength];
        buf.get(msg, 0, actualMessageLength);

        if (isMasked)
        {
            for (int i = 0; i < msg.length; i++)
            {
                // Client frames are masked with a repeating four-byte key: byte i is XORed with
                // key byte i mod 4. Applying the same XOR again restores the original byte.
                msg[i] = (byte) (msg[i] ^ maskingKey[i % 4]);
            }
        }

        Charset UTF8 = Charset.forName("UTF-8");
        String retMsg = new String(msg, UTF8);

        return retMsg;
    }

    /**
     * Rejects negative lengths as well as lengths larger than the bytes remaining in the buffer.
     */
    private static void requireRemaining(ByteBuffer buf, int length)
    {
        if (length < 0 || length > buf.remaining())
        {
            throw new IndexOutOfBoundsException("Frame length " + length + " exceeds received data " + buf.remaining());
        }
    }

    /**
     * Returns the byte length of the first frame in raw, read the same way parse reads it, or -1
     * while that frame has not fully arrived.
     */
    private static int frameLength(byte[] raw)
    {
        if (raw.length < 2)
        {
            return -1;
        }
        int payloadLength = raw[1] & 127;
        int headerLength = 2 + ((raw[1] & 128) != 0 ? 4 : 0);
        if (payloadLength == 126)
        {
            if (raw.length < 4)
            {
                return -1;
            }
            payloadLength = ((raw[2] & 255) << 8) | (raw[3] & 255);
            headerLength += 2;
        }
        int total = headerLength + payloadLength;
        return raw.length >= total ? total : -1;
    }

    /**
     * Reflects only the flag, which is true from construction until cancel or an error branch in
     * run clears it.
     */
    public boolean isConnected()
    {
        return isRunning.get();
    }
}

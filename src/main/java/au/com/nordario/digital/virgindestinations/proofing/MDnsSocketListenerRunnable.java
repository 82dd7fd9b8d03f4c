/*
 * Serves one preflight client at a time on a ServerSocket it is handed. run() accepts a
 * connection, reads newline-terminated commands and writes one reply line for each known command.
 * It keeps going until another thread closes the server socket: a blocked accept() then throws,
 * the error is logged, and the outer while sees the closed socket and exits. Each client's reader
 * and writer are closed in finally before the next accept.
 */
package au.com.nordario.digital.virgindestinations.proofing;

import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;

import com.adobe.creativesdk.foundation.auth.AdobeUXAuthManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Listens on the proofing socket and answers the commands sent by a preflight client.<br>
 * Only the "getAccount" and "getDeviceName" commands are handled.
 */
public class MDnsSocketListenerRunnable implements Runnable
{
    /**
     * Read again on every getAccount, so the reply reflects the profile signed in at that moment.
     */
    private final AdobeUXAuthManager _uxAuthManager = AdobeUXAuthManager.getSharedAuthManager();
    private final ServerSocket       _socket;
    /**
     * Fixed at construction, so every getDeviceName reply sends this same value.
     */
    private final String             _deviceName;
    
    public MDnsSocketListenerRunnable(final ServerSocket socket, final String deviceName)
    {
        _socket = socket;
        _deviceName = deviceName;
    }
    
    @Override
    public void run()
    {
        while (!_socket.isClosed())
        {
            DpsLog.d(DpsLogCategory.PROOFING, "Listening for client connections on port %d", _socket.getLocalPort());
            
            // Declared outside the try so the finally block can close them whichever step fails,
            // including accept() itself.
            BufferedReader in = null;
            PrintWriter out = null;
            
            try {
                // TODO close cleanly
                // This is blocking, so the socket will not be closed
                // cleanly until a
                // connection is received
                Socket client = _socket.accept();
                DpsLog.d(DpsLogCategory.PROOFING, "Connected to client %s", client);
                
                // Client has connected
                in = new BufferedReader(new InputStreamReader(client.getInputStream()));
                // Auto-flush is on, so each println reaches the client at once without an explicit
                // flush.
                out = new PrintWriter(client.getOutputStream(), true);
                
                // Keep checking for new commands until the client disconnects
                while (client.isConnected() && !client.isClosed())
                {
                    
                    try
                    {
                        String inputLine = in.readLine();
                        // readLine returns null once the client stops sending; closing the client
                        // makes the inner while condition false, so the continue just ends this
                        // session.
                        if (inputLine == null)
                        {
                            // EOF or connection dropped
                            DpsLog.d(DpsLogCategory.PROOFING, "No more client commands. Closing client connection.");
                            client.close();
                            continue;
                        }
                        
                        // Commands are matched exactly and case-sensitively, so any extra
                        // whitespace or different casing falls into default.
                        switch (inputLine)
                        {
                            case "getAccount":
                                String accountName = _uxAuthManager.getUserProfile().getAdobeID();
                                DpsLog.d(DpsLogCategory.PROOFING, "getAccount: %s", accountName);
                                out.println(accountName);
                                break;
                            
                            case "getDeviceName":
                                DpsLog.d(DpsLogCategory.PROOFING, "getDeviceName: %s", _deviceName);
                                out.println(_deviceName);
                                break;
                            
                            // Unrecognized commands get no reply line, so a client waiting for one
                            // is not answered.
                            default:
                                DpsLog.w(DpsLogCategory.PROOFING, "Unrecognized command %s", inputLine);
                                break;
                        }
                    }
                    catch (IOException ex)
                    {
                        DpsLog.e(DpsLogCategory.PROOFING, ex);
                        // Closing here is what ends the inner loop after a read error; otherwise
                        // the loop condition stays true and readLine is called again on the failed
                        // stream.
                        if (!client.isClosed())
                        {
                            client.close();
                        }
                    }
                }
            }
            catch (IOException ex)
            {
                // Reached when accept() or stream setup fails, including the exception accept()
                // throws when the server socket is closed from another thread.
                DpsLog.e(DpsLogCategory.PROOFING, ex);
            }
            finally
            {
                if (in != null)
                {
                    try
                    {
                        // Closing a stream obtained from a Socket also closes that socket.
                        in.close();
                    }
                    catch (IOException ex)
                    {
                        DpsLog.e(DpsLogCategory.PROOFING, ex);
                    }
                }
                
                if (out != null)
                {
                    out.close();
                }
            }
        }
        
        // Only reached after the server socket has been closed.
        DpsLog.d(DpsLogCategory.PROOFING, "Socket connection closed on port %d", _socket.getLocalPort());
    }
}

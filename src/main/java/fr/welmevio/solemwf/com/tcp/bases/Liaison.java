/*
 * Runs one TCP request and reply on a worker thread and reports the outcome to a client Handler as
 * a single Message. The caller sets the request with setCommand, then runs this Runnable. run
 * connects to the stored address, writes the request as UTF-8, and feeds each received chunk into
 * the parent's shared mRecu buffer until that buffer reports a complete reply. Message.what
 * carries one of the TCP_MANAGER constants, with the IP or exception text in its Bundle.
 */
package fr.welmevio.solemwf.com.tcp.bases;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class Liaison implements Runnable {

    private String TAG = Liaison.class.getSimpleName();

    // Constantes des messages du TcpManager
    public static final int			TCP_MANAGER_ACK			= 210;
    /**
     * Values placed in Message.what along with ACK: NACK when a read returns no data before the
     * reply is complete, TIMEOUT for a socket timeout or a self request, EXCEPTION for any other
     * failure.
     */
    public static final int			TCP_MANAGER_NACK		= 211;
    public static final int			TCP_MANAGER_TIMEOUT		= 220;
    public static final int			TCP_MANAGER_EXCEPTION	= 221;

    private String mIpAddress = null;
    private int mPortNumber = 0;
    private String mTcpRequest;
    private Socket mTcpSocket;
    private Handler mClientHandler;
    /**
     * Read timeout in milliseconds applied after connecting; the connect itself uses a fixed 400
     * ms.
     */
    private int mTimeoutms;
    /**
     * When true, run skips the network and reports TCP_MANAGER_TIMEOUT.
     */
    private boolean mIsMySelf = false;
    private XML_BaseMaitreActions mParent;

    public Liaison( XML_BaseMaitreActions parent, Handler aClientHandler, String aIP, int aPort ) {
        mParent = parent;
        mClientHandler = aClientHandler;
        mIpAddress = aIP;
        mPortNumber = aPort;
    }

    /**
     * Copies the request and clears the self flag, so a flag from an earlier call does not carry
     * over.
     */
    public void setCommand( String aRequest, int aTimeoutms ) {
        mTcpRequest = new String( aRequest );
        mTimeoutms = aTimeoutms;
        mIsMySelf = false;
    }

    public void setCommand( String aRequest, int aTimeoutms, boolean aIsMySelf ) {
        mTcpRequest = new String( aRequest );
        mTimeoutms = aTimeoutms;
        if( aIsMySelf ) mIsMySelf = true; else mIsMySelf =  false;
    }

    @Override
    public void run() {
        // Without an address and a non-zero port no message is sent at all; only the request is
        // cleared.
        if( ( mIpAddress != null ) && ( mPortNumber != 0 ) ) {

            // The message targets the client handler, so sendToTarget delivers it to that
            // handler's thread; one message is sent per run.
            Message l_msg = Message.obtain( mClientHandler );

            if( mIsMySelf ) {
                l_msg.what = TCP_MANAGER_TIMEOUT;
            } else {

                try {
                    InetSocketAddress tcpServer = new InetSocketAddress( mIpAddress, mPortNumber );
                    mTcpSocket = new Socket( );
                    mTcpSocket.connect( tcpServer, 400 );
                    // An empty request only tests the connection and reports ACK with just the IP.
                    if( mTcpRequest.length() > 0 ) {
                        boolean l_continue = false;
                        int l_readSize = 0;
                        mTcpSocket.setSoTimeout( mTimeoutms ); // timeout in millis seconds
                        byte bufferRecep[] = new byte[4096];
                        OutputStream out = mTcpSocket.getOutputStream();
                        InputStream  in  = mTcpSocket.getInputStream();
                        out.write( mTcpRequest.getBytes("UTF-8") );
                        out.flush();
                        Log.i( "TCP", "SENT "+ mIpAddress + ":" + mTcpRequest );
                        do {
                            // Each read blocks up to mTimeoutms; a timeout jumps to the
                            // SocketTimeoutException handler and reports TCP_MANAGER_TIMEOUT.
                            l_readSize = in.read( bufferRecep );
                            if ( l_readSize >= 0 && l_readSize < bufferRecep.length ) {
                                bufferRecep[l_readSize] = 0;
                            }
                            l_continue = false;

                            if( l_readSize > 0 ) {
                                // The chunk is appended to the parent's mRecu buffer, which
                                // accumulates across reads; the loop repeats until aLire sees the
                                // closing /wfbe> text.
                                mParent.mRecu.charge(l_readSize, bufferRecep);
                                if ( mParent.mRecu.aLire() ) {
                                    // we have the full message
                                    String l_rep = null;

                                    // build message
                                    Bundle b = new Bundle(1);
                                    b.putString("answer", l_rep);
                                    b.putString("ip", mIpAddress);
                                    l_msg.what = TCP_MANAGER_ACK;
                                    l_msg.setData(b);
                                    Log.i("TCP", "RECEIVED " + mIpAddress + ":" + l_rep);
                                } else {
                                    // continue till we have the final characters of message
                                    l_continue = true;
                                }
                            } else {
                                // A read of 0 or -1 before the reply is complete ends the loop
                                // with NACK.
                                l_msg.what = TCP_MANAGER_NACK;
                            }
                        } while ( l_continue );
                    }
                    else {
                        // in case we have nothing to receive from server
                        Bundle b = new Bundle(1);
                        b.putString( "ip", mIpAddress );
                        l_msg.what = TCP_MANAGER_ACK;
                        l_msg.setData( b );

                    }
                    mTcpSocket.close();
                } catch (SocketTimeoutException e) {
                    l_msg.what = TCP_MANAGER_TIMEOUT;
                } catch (Exception e) {
                    Bundle b = new Bundle(1);
                    b.putString("exception", e.toString() );
                    l_msg.what = TCP_MANAGER_EXCEPTION;
                    l_msg.setData( b );
                    Log.i( "TCP", "EXCEPTION "+mIpAddress+":"+e.toString() );
                } finally {
                    // Closes again in case an exception skipped the close above; errors on this
                    // close are ignored.
                    if( mTcpSocket != null ) {
                        try { mTcpSocket.close(); } catch (Exception e) { }
                    }
                }
            }
            l_msg.sendToTarget();
        }
        // With the address set and the self flag off, a run without a new setCommand hits a
        // NullPointerException on the null request, reported as TCP_MANAGER_EXCEPTION.
        mTcpRequest= null;
    }
}

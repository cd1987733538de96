package fr.welmevio.solemwf.com.tcp;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import fr.welmevio.solemwf.com.events.TCPEvent;
import fr.welmevio.solemwf.data_model.products.Product;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.Semaphore;

/**
 * Runnable that opens one TCP connection to a WF, sends mTcpRequest and reports the outcome as a
 * Message to mClientHandler, or as a TCPEvent to mProduct when no handler was given. run clears
 * the request, so setCommand must be called again before each run.
 */
public class TcpManager implements Runnable {
	/**
	 * Suffixe des messages utilisé pour transmettre l'état de réception des données
	 */
	public static final int TCP_MANAGER_ACK = 5524737;

	/**
	 * Suffixe des messages utilisé pour transmettre l'état de réception des données
	 */
	public static final int TCP_MANAGER_NACK = 5524738;

	/**
	 * Suffixe des messages utilisé pour transmettre l'état de réception des données
	 */
	public static final int TCP_MANAGER_TIMEOUT = 5524753;

	/**
	 * Suffixe des messages utilisé pour transmettre l'état de réception des données
	 */
	public static final int TCP_MANAGER_EXCEPTION = 5524754;

	/**
	 * adresse Ip du WF à joindre en tcp
	 */
	private String mIpAddress = null;

	/**
	 * Numero de port du WF à joindre en tcp
	 */
	private int mPortNumber = 0;

	/**
	 * chaine contenant la demande à envoyer
	 */
	private String mTcpRequest;

	/**
	 * delai d'attente en ms avant de considérer que la cible ne répond plus
	 */
	private int[] mTimeouts;

	/**
	 * indication de terminaison pour le message XML
	 */
	private boolean mScanXMLToStop = true;

	/**
	 * canal de communication vers le demandeur
	 */
	private Handler mClientHandler;

	/** canal de communication vers le produit demandeur */
	private Product mProduct;

	/**
	 * identification du thread demandeur
	 */
	private long mTcpThreadId;

	/**
	 * socket de comm tcp
	 */
	private Socket mTcpSocket;

	/**
	 * 	synchro avec le mainThread, pour broadCast par exemple
	 */
	private boolean mIsMySelf = false;
	
	/**
	 * When set, run holds one permit for its whole duration, so managers sharing one semaphore
	 * talk to the network one after another.
	 */
	private Semaphore mSemaphore = null; 
	/**
	 * Copied into every result bundle under "sn"; no method here assigns it.
	 */
	private String mSN = "";

	/**
	 * Every constructor targets port 8255. Constructors without pScanXMLToStop leave it true, and
	 * that value is echoed back in msg.obj.
	 */
	public TcpManager(Handler pHandler, String pIpAddress) {
		mClientHandler = pHandler;
		mIpAddress = pIpAddress;
		mPortNumber = 8255;
	}

	public TcpManager(Handler pHandler, String pIpAddress, Boolean pScanXMLToStop) {
		mClientHandler = pHandler;
		mIpAddress = pIpAddress;
		mPortNumber = 8255;
		mScanXMLToStop = pScanXMLToStop;
	}

	public TcpManager(Product pProduct, Handler pHandler, String pIpAddress) {
		mClientHandler = pHandler;
		mIpAddress = pIpAddress;
		mPortNumber = 8255;
		mProduct = pProduct;
	}

	public TcpManager(Product pProduct, Handler pHandler, String pIpAddress, Boolean pScanXMLToStop) {
		mClientHandler = pHandler;
		mIpAddress = pIpAddress;
		mPortNumber = 8255;
		mScanXMLToStop = pScanXMLToStop;
		mProduct = pProduct;
	}

	/**
	 * With no handler, run delivers its result through mProduct.onTCPEvent, so a product is needed
	 * here.
	 */
	public TcpManager(Product pProduct, String pIpAddress) {
		mClientHandler = null;
		mIpAddress = pIpAddress;
		mPortNumber = 8255;
		mProduct = pProduct;
	}

	public TcpManager(String pIpAddress) {
		mClientHandler = null;
		mIpAddress = pIpAddress;
		mPortNumber = 8255;
	}

	public void setTcpThreadId(long pTcpThreadId) {
		mTcpThreadId = pTcpThreadId;
	}

	public void setSemaphore(Semaphore semaphore)
	{
		mSemaphore = semaphore;
	}
	
	/**
	 * One send attempt, with pTimeOut ms as the read timeout. Resets mIsMySelf to false.
	 */
	public void setCommand(String pTcpRequest, int pTimeOut) {
		mTcpRequest = new String(pTcpRequest);
		mTimeouts = new int[1];
		mTimeouts[0] = pTimeOut;
		mIsMySelf = false;
	}

	/**
	 * The array is copied, so later changes by the caller do not affect a pending run. Each entry
	 * is the read timeout of one send attempt, tried in order.
	 */
	public void setCommand(String pTcpRequest, int[] pTimeouts) {
		mTcpRequest = new String(pTcpRequest);
		mTimeouts = new int[pTimeouts.length];
		for ( int i=0; i<pTimeouts.length; i++ )
			mTimeouts[i] = pTimeouts[i];
		mIsMySelf = false;
	}

	/**
	 * pIsMySelf true makes run skip the network and report TCP_MANAGER_TIMEOUT.
	 */
	public void setCommand(String pTcpRequest, int pTimeOut, boolean pIsMySelf) {
		setCommand(pTcpRequest, pTimeOut);
		mIsMySelf = pIsMySelf;
	}

	public void setCommand(String pTcpRequest, int[] pTimeouts, boolean pIsMySelf) {
		setCommand(pTcpRequest, pTimeouts);
		mIsMySelf = pIsMySelf;
	}

	/**
	 * tryConnect permet de tenter une connection tcp vers le destinataire défini lors de la création de la requete.
	 * dans le cadre de la gestion des timeout on peut faire plusieurs tentatives de connection en faisant varier le
	 * temps d'attente
	 * @param pSockAddress identifiant de la cible tcp qui doit avoir été créé avant de le passer
	 * @param tcpTmo timeout Tcp pour considérer que la cible ne répond pas
	 */
	private boolean tryConnect(InetSocketAddress pSockAddress, int tcpTmo) {
		// Any connect failure, timeout included, becomes false. Callers create a new Socket before
		// every attempt.
		boolean returnStatus = false;

		try {
			mTcpSocket.connect(pSockAddress, tcpTmo);
			returnStatus = true;
		} catch (Exception ce) {
		}

		return( returnStatus );
	}

	/**
	 * connection tcp ouverte, on va envoyer la demande et recevoir la réponse
	 * tant qu'elle n'est pas complète
	 */
	private boolean trySend(Message pMsg, Bundle pBundle, int pTimeOut) {
		// Returns true only when an answer ending in "/wfbe>" arrived. A timeout or exception
		// returns false, so run tries the next timeout.
		boolean bCmdSent = false;

		byte[] myBuff = new byte[4096];
		OutputStream out;
		InputStream inpStm;
		try {
			// This limits each read call, not the whole exchange, so an answer arriving in several
			// pieces can take longer in total.
			mTcpSocket.setSoTimeout( pTimeOut );
			out = mTcpSocket.getOutputStream();
			inpStm = mTcpSocket.getInputStream();

			out.write(mTcpRequest.getBytes("UTF-8"));
			out.flush();

			String tmpResponse = null;
			ByteArrayOutputStream rawResponse = new ByteArrayOutputStream();
			boolean xmlIncomplet = true;
			// Chunks are appended until the text ends with the closing tag. A read of zero bytes
			// ends the loop with NACK.
			do {
				int nbytes = inpStm.read(myBuff);
				if (nbytes >= 0 && nbytes < myBuff.length) {
					myBuff[nbytes] = 0;
				}
				if (nbytes > 0) {
					rawResponse.write(myBuff, 0, nbytes);
					String bRbuff = new String(rawResponse.toByteArray(), "UTF-8");
					if(tmpResponse == null){
						tmpResponse = new String(bRbuff);
					}else{
						tmpResponse = new String(bRbuff);
					}
					int frLen = tmpResponse.length();
					// Only the last 6 characters are checked, so the tag must be the very end of
					// the received text; anything after it keeps the loop reading.
					String endString = tmpResponse.substring(Math.max(0, frLen - 6));
					if(endString.equalsIgnoreCase("/wfbe>")) {
						//on a bien reçu une info complete on la récupére et on sort de la boucle
						pBundle.putString("answer", tmpResponse);
						pMsg.what = TCP_MANAGER_ACK;
						xmlIncomplet = false;
						bCmdSent = true;	// on a créé un bundle on ne pourra plus tenter l'envoi d'une autre commande
					}
				} else {
					pMsg.what = TCP_MANAGER_NACK;
					xmlIncomplet = false;
				}
			} while (xmlIncomplet);
			mTcpSocket.close();

		} catch (SocketTimeoutException e) {
			pMsg.what = TCP_MANAGER_TIMEOUT;
		} catch (Exception se){
			pMsg.what = TCP_MANAGER_EXCEPTION;
			pBundle.putString("exception", se.toString());
		}

		return( bCmdSent );
	}


	/**
	 * tente de lire un fragment de réponse dans la connection tcp vers le WF
	 * la socket étant en mode bloquant on va attendre que ça réponde ou que ça time
	 */
	@Override
	public void run() {
		// Blocks until a permit is free; the permit is released at the end of run.
		if ( mSemaphore != null )
		{
			try {
				mSemaphore.acquire();
			} catch (InterruptedException e) { 	}
		}

		try {
			// The bundle always carries ip, TcpThreadId and sn, so the receiver can match the result
			// to its request.
			if ( mIpAddress != null && mPortNumber != 0 ) {
				Message msg = Message.obtain(mClientHandler);
				Bundle bundle = new Bundle(3);
				bundle.putString("ip", mIpAddress);
				bundle.putLong("TcpThreadId", mTcpThreadId);
				bundle.putString("sn", mSN);
				msg.setData(bundle);

				if (mIsMySelf == true) {
					// c'est une demande qui doit être traité dans ce même processus
					// on est en broadCast et ne peut pas s'autoconnecter
					// on selectionne ce sur quoi il faut renvoyer la demande.

					// bCmdSent vrai, un bundle a été renvoyé (un broadcast doit renvoyer un bundle)
					msg.what = TCP_MANAGER_TIMEOUT;
				} else {
					InetSocketAddress sockAddress = new InetSocketAddress(mIpAddress, mPortNumber);
					// An empty request is a reachability probe: connect only, then report ACK without
					// sending anything.
					if ( mTcpRequest.length() == 0 )
					{
						//scan de l'adresse IP pour détecter si elle est bien disponible
						//la gestion du timeout sera faite dans l'appelant

						// pour chaque essai on crée une socket pour vérifier que l'accroche est possible
						// 14 essais de 50ms
						final int SCAN_NUM = 14;
						final int SCAN_TMO = 50;
						int i;
						for (i = 0; i < SCAN_NUM; i++) {
							mTcpSocket = new Socket( );
							if ( tryConnect(sockAddress, SCAN_TMO) == true ) {
								break;
							}
						}
						if ( i >= SCAN_NUM )
						{
							// on à fait la petite boucle 14 fois sans succes, maintenant on fais un test à 300ms
							mTcpSocket = new Socket( );
							tryConnect(sockAddress, 300);
						}
					}
					else
					{
						// Real commands get two connect attempts of 2000 ms each, up to 4 s before
						// TIMEOUT.
						for(int i = 0; i < 2; i++) {
							mTcpSocket = new Socket();
							if ( tryConnect(sockAddress, 2000) == true)	{
								// c'est l'accrochage qui a réussi
								break;
							}
						}
					}

					// Tests the last socket created; a failed connect leaves it unconnected.
					if ( mTcpSocket.isConnected() )	{
						//connection Ok
						Log.i("TCP", "CONNECTED " + mIpAddress);

						// Timeouts are tried in order; the first attempt that receives a full answer
						// stops the loop.
						if ( mTcpRequest.length() > 0 ) {
							//c'est une demande à un WF connecté

							for ( int i=0; i<mTimeouts.length; i++ )
								if( trySend(msg, bundle, mTimeouts[i] ) ) break;
						}
						else {
							//rien à faire on renvoie le bundle
							msg.what = TCP_MANAGER_ACK;
						}
						try {
							mTcpSocket.close();
						} catch (Exception e) { 	}
					} else {
						msg.what = TCP_MANAGER_TIMEOUT;
					}
				}

				msg.obj = mScanXMLToStop;

				// With a handler the result goes to the handler's thread; otherwise the product is
				// called directly on this worker thread.
				if (mClientHandler != null) {
					msg.sendToTarget();
				} else {
					// The event names the product as source only when its manufacturerData is set.
					if (mProduct != null && mProduct.manufacturerData != null) {
						mProduct.onTCPEvent(new TCPEvent(mProduct, msg.what, msg.getData(), msg.obj));
					} else if (mProduct != null) {
						mProduct.onTCPEvent(new TCPEvent(null, msg.what, msg.getData(), msg.obj));
					}
				}
			}
			mTcpRequest = null;		// on a créé un bundle on ne pourra plus tenter l'envoi d'une autre commande
		} finally {
			// Released even when no address was set, nothing was sent or the run failed.
			if ( mSemaphore != null )
			{
				mSemaphore.release();
			}
		}
	}

}

/*
 * Wraps a JNI-loaded WebRTC library that receives video and exchanges mouse messages with one
 * remote peer over an IPv6 route. The create method looks up the network interface that owns the
 * local address, builds scoped address strings and stores the native handle it gets back. The
 * remaining methods answer an offer, wait for readiness, activate, send mouse data, request key
 * frames and close. The volatile handle is the shared state: zero means the receiver is
 * unavailable or closed, and every method and native callback checks it before doing anything.
 */
package net.tellatia.deskjoinscreen;

import java.net.Inet6Address;
import java.net.NetworkInterface;
import java.net.SocketException;

final class WebRTCMediaReceiver implements AutoCloseable {
  interface Listener {
    void onVideoFrame(byte[] payload, byte[] parameterSets, long rtpTimestamp, boolean keyFrame);

    void onMouseFrame(byte[] payload);

    void onFailure(String reason);
  }

  /**
   * Set once when the class loads. When it is false, create returns null and no native method is
   * ever reached.
   */
  private static final boolean LIBRARY_AVAILABLE;

  static {
    boolean loaded;
    try {
      System.loadLibrary("deskjoin_webrtc");
      loaded = true;
    } catch (UnsatisfiedLinkError error) {
      loaded = false;
      DeskJoinLog.log("[DeskJoin Screen][RTP Media] libdatachannel JNI unavailable error="
          + DeskJoinLog.errorMessage(error));
    }
    LIBRARY_AVAILABLE = loaded;
  }

  private final Listener listener;
  /**
   * Volatile so that waitUntilReady and the callbacks, which run without the lock, see the zero
   * written by close.
   */
  private volatile long nativeHandle;

  private WebRTCMediaReceiver(long nativeHandle, Listener listener) {
    this.nativeHandle = nativeHandle;
    this.listener = listener;
  }

  static boolean isAvailable() {
    return LIBRARY_AVAILABLE;
  }

  static WebRTCMediaReceiver create(Inet6Address localAddress, Inet6Address remoteAddress,
      String codec, Listener listener) {
    if (!LIBRARY_AVAILABLE || listener == null) {
      return null;
    }
    try {
      NetworkInterface networkInterface = NetworkInterface.getByInetAddress(localAddress);
      // An index of 0 is rejected because the index is passed to the native route as a real
      // interface number.
      if (networkInterface == null || networkInterface.getIndex() == 0) {
        return null;
      }
      // The receiver exists before nativeCreate because that native method is an instance method
      // and gets this object. Callbacks arriving before the handle is stored see zero and are
      // dropped.
      WebRTCMediaReceiver receiver = new WebRTCMediaReceiver(0, listener);
      long handle = receiver.nativeCreate(codec,
          scopedAddress(localAddress, networkInterface),
          scopedAddress(remoteAddress, networkInterface),
          networkInterface.getIndex());
      if (handle == 0L) {
        return null;
      }
      receiver.nativeHandle = handle;
      return receiver;
    } catch (SocketException | RuntimeException error) {
      DeskJoinLog.log("[DeskJoin Screen][RTP Media] unable to prepare route error="
          + DeskJoinLog.errorMessage(error));
      return null;
    }
  }

  /**
   * For example, fe80::1%eth0 is stripped to fe80::1 and, being link-local, gets the local
   * interface's name appended. A global address such as 2001:db8::5 comes back without a scope.
   */
  private static String scopedAddress(Inet6Address address, NetworkInterface networkInterface) {
    String text = address.getHostAddress();
    int scope = text.indexOf('%');
    if (scope >= 0) {
      text = text.substring(0, scope);
    }
    return address.isLinkLocalAddress() ? text + "%" + networkInterface.getName() : text;
  }

  synchronized String answerOffer(String offer) {
    return nativeHandle == 0L ? null : nativeAnswerOffer(nativeHandle, offer);
  }

  boolean waitUntilReady() {
    // Not synchronized: the wait can be long, and close must be able to end it meanwhile.
    long handle = nativeHandle;
    return handle != 0L && nativeWaitUntilReady(handle);
  }

  synchronized void activate() {
    if (nativeHandle != 0L) {
      nativeActivate(nativeHandle);
    }
  }

  synchronized boolean sendMouse(byte[] payload, boolean immediate) {
    long handle = nativeHandle;
    // Packet type tag for outgoing mouse messages.
    byte[] rtpPayload = DeskJoinProtocol.rtpAuxiliaryMessage(
        DeskJoinProtocol.POINTER_INPUT_PACKET_TYPE, payload);
    // A null wrapped payload returns false without calling native code. The immediate flag becomes
    // the native reliable argument.
    return handle != 0L && rtpPayload != null && nativeSendMouse(handle, rtpPayload, immediate);
  }

  synchronized void requestKeyFrame() {
    if (nativeHandle != 0L) {
      nativeRequestKeyFrame(nativeHandle);
    }
  }

  @Override
  public synchronized void close() {
    long handle = nativeHandle;
    // Zeroed before nativeClose so that a concurrent wait or callback sees the receiver as closed.
    nativeHandle = 0L;
    if (handle != 0L) {
      nativeClose(handle);
    }
  }

  private void onNativeVideo(byte[] payload, byte[] parameterSets, long rtpTimestamp,
      boolean keyFrame) {
    if (nativeHandle == 0L) {
      return;
    }
    listener.onVideoFrame(payload, parameterSets, rtpTimestamp, keyFrame);
  }

  /**
   * Parses the message even after close. Messages of any type other than the cursor type are
   * silently discarded.
   */
  private void onNativeMouse(byte[] rtpPayload) {
    DeskJoinProtocol.RtpAuxiliaryPacket packet =
        DeskJoinProtocol.parseRtpAuxiliaryMessage(rtpPayload);
    // Packet type tag for incoming mouse messages.
    if (nativeHandle != 0L && packet != null
        && packet.packetType == DeskJoinProtocol.CURSOR_PACKET_TYPE) {
      listener.onMouseFrame(packet.payload);
    }
  }

  private void onNativeFailure(String reason) {
    if (nativeHandle != 0L) {
      listener.onFailure(reason);
    }
  }

  private native long nativeCreate(String codec, String localAddress,
      String remoteAddress, int interfaceIndex);
  private static native String nativeAnswerOffer(long handle, String offer);
  private static native boolean nativeWaitUntilReady(long handle);
  private static native void nativeActivate(long handle);
  private static native boolean nativeSendMouse(long handle, byte[] payload, boolean reliable);
  private static native void nativeRequestKeyFrame(long handle);
  private static native void nativeClose(long handle);
}

/*
 * Holds the views of one peer's detail section for Android data binding. Label and value text
 * views come in pairs for allowed IPs, endpoint, latest handshake, persistent keepalive,
 * pre-shared key and transfer, plus a single public key view. The Peer to show is kept in mItem.
 */
package com.wireguard.android.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.wireguard.config.Peer;

public abstract class TunnelDetailPeerBinding extends ViewDataBinding {
  public final TextView allowedIpsLabel;

  public final TextView allowedIpsText;

  public final TextView endpointLabel;

  public final TextView endpointText;

  public final TextView latestHandshakeLabel;

  public final TextView latestHandshakeText;

  public final TextView persistentKeepaliveLabel;

  public final TextView persistentKeepaliveText;

  public final TextView preSharedKeyLabel;

  public final TextView preSharedKeyText;

  /**
   * The only value view with no matching label field.
   */
  public final TextView publicKeyText;

  public final TextView transferLabel;

  public final TextView transferText;

  /**
   * The constructor does not set this field, so it stays null until assigned.
   */
  public Peer mItem;

  public TunnelDetailPeerBinding(View view,
      TextView allowedIpsLabel, TextView allowedIpsText, TextView endpointLabel,
      TextView endpointText, TextView latestHandshakeLabel, TextView latestHandshakeText,
      TextView persistentKeepaliveLabel, TextView persistentKeepaliveText, TextView preSharedKeyLabel,
      TextView preSharedKeyText, TextView publicKeyText, TextView transferLabel,
      TextView transferText) {
    // Passes no binding component and zero local fields to ViewDataBinding, so the base class
    // observes no fields of its own.
    super((Object) null, view, 0);
    this.allowedIpsLabel = allowedIpsLabel;
    this.allowedIpsText = allowedIpsText;
    this.endpointLabel = endpointLabel;
    this.endpointText = endpointText;
    this.latestHandshakeLabel = latestHandshakeLabel;
    this.latestHandshakeText = latestHandshakeText;
    this.persistentKeepaliveLabel = persistentKeepaliveLabel;
    this.persistentKeepaliveText = persistentKeepaliveText;
    this.preSharedKeyLabel = preSharedKeyLabel;
    this.preSharedKeyText = preSharedKeyText;
    this.publicKeyText = publicKeyText;
    this.transferLabel = transferLabel;
    this.transferText = transferText;
  }
}

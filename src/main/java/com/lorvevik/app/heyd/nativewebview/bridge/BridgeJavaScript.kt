/*
 * Provides a JavaScript program, kept as a Kotlin string, that gives a web page a
 * window.flutter_inappwebview object backed by a native message channel. A callHandler call is
 * renamed and reshaped through a handler table, then serialized as JSON with a generated callback
 * id and posted to window.NativeBridge or a webkit message handler. The native side must answer by
 * calling window.__resolveNativeBridgeCallback with that id; otherwise the promise rejects after
 * 60 seconds. The script also wraps sendBeacon, fetch and XMLHttpRequest so that requests to the
 * listed Amplitude hosts are answered locally with status 204. Page events sent through the
 * exposed track and identify functions go over the bridge instead.
 */
package com.lorvevik.app.heyd.nativewebview.bridge

/**
 * JavaScript shim that replicates the window.flutter_inappwebview API surface
 * on top of the native bridge.
 */
object BridgeJavaScript {

    /**
     * Callback ids count up per page as cb_1, cb_2 and so on. A call such as
     * callHandler('signInWithKakaoNative') reaches native as 'login' with ['Kakao']. For
     * getPlatformInfo, the native result r comes back as {isAndroid: true, platform: 'android',
     * appInfo: r}. Names missing from the table pass through unchanged. The property is redefined
     * as non-configurable, and its setter drops writes, so later page scripts cannot replace the
     * bridge. The Installing flag blocks re-entry, and Installed is set only after the guard
     * finishes. Because the finally block clears Installing, a failed install can be tried again
     * on the next run.
     */
    val BRIDGE_SHIM: String = """
(function() {
  function installAmplitudeBridge(bridge) {
    if (window.__heydNativeAmplitudeGuardInstalled || window.__heydNativeAmplitudeGuardInstalling) return;
    window.__heydNativeAmplitudeGuardInstalling = true;
    try {

      function normalizeString(raw) {
        if (typeof raw !== 'string') return '';
        return raw.trim();
      }

      var amplitudeHosts = {
        'api.amplitude.com': true,
        'api2.amplitude.com': true,
        'region1.api.amplitude.com': true,
        'region2.api.amplitude.com': true,
        'api.eu.amplitude.com': true
      };

      function extractUrlString(target) {
        if (!target) return '';
        if (typeof target === 'string') return target;
        if (typeof target === 'object') return target.url || target.href || '';
        return '';
      }

      function isAmplitudeRequestUrl(target) {
        var url = extractUrlString(target);
        if (!url) return false;

        try {
          var parsed = new URL(url, window.location.href);
          var host = (parsed.hostname || '').toLowerCase();
          return !!amplitudeHosts[host];
        } catch (_) {
          var anchor = document.createElement('a');
          anchor.href = String(url);
          var host = (anchor.hostname || '').toLowerCase();
          if (!host) return false;
          return !!amplitudeHosts[host];
        }
      }

      var originalSendBeacon = navigator.sendBeacon ? navigator.sendBeacon.bind(navigator) : null;
      if (originalSendBeacon) {
        navigator.sendBeacon = function(url, data) {
          if (isAmplitudeRequestUrl(url)) {
            console.info('[NativeBridge] Blocked Amplitude sendBeacon:', url);
            return true;
          }
          return originalSendBeacon(url, data);
        };
      }

      var originalFetch = window.fetch ? window.fetch.bind(window) : null;
      if (originalFetch) {
        window.fetch = function(input, init) {
          var url = extractUrlString(input);
          if (isAmplitudeRequestUrl(url)) {
            console.info('[NativeBridge] Blocked Amplitude fetch:', url);
            if (typeof Response !== 'undefined') {
              return Promise.resolve(new Response(null, { status: 204, statusText: 'No Content' }));
            }
            return Promise.resolve({
              ok: true,
              status: 204,
              statusText: 'No Content',
              text: function() { return Promise.resolve(''); },
              json: function() { return Promise.resolve({}); }
            });
          }
          return originalFetch(input, init);
        };
      }

      var xhrOpen = XMLHttpRequest && XMLHttpRequest.prototype ? XMLHttpRequest.prototype.open : null;
      var xhrSend = XMLHttpRequest && XMLHttpRequest.prototype ? XMLHttpRequest.prototype.send : null;
      if (xhrOpen && xhrSend) {
        XMLHttpRequest.prototype.open = function(method, url) {
          this.__heydIsAmplitudeRequest = isAmplitudeRequestUrl(url);
          return xhrOpen.apply(this, arguments);
        };

        XMLHttpRequest.prototype.send = function(body) {
          if (this.__heydIsAmplitudeRequest) {
            console.info('[NativeBridge] Blocked Amplitude xhr request');
            var xhr = this;
            setTimeout(function() {
              try {
                try { Object.defineProperty(xhr, 'readyState', { value: 4, configurable: true }); } catch (_) {}
                try { Object.defineProperty(xhr, 'status', { value: 204, configurable: true }); } catch (_) {}
                try { Object.defineProperty(xhr, 'responseText', { value: '', configurable: true }); } catch (_) {}
                try { Object.defineProperty(xhr, 'response', { value: '', configurable: true }); } catch (_) {}

                if (typeof xhr.onreadystatechange === 'function') xhr.onreadystatechange();
                if (typeof xhr.onload === 'function') xhr.onload();
                if (xhr.dispatchEvent && typeof Event !== 'undefined') {
                  xhr.dispatchEvent(new Event('readystatechange'));
                  xhr.dispatchEvent(new Event('load'));
                  xhr.dispatchEvent(new Event('loadend'));
                }
              } catch (e) {
                console.warn('[NativeBridge] Amplitude xhr callback dispatch failed', e);
              }
            }, 0);
            return;
          }
          return xhrSend.apply(this, arguments);
        };
      }

      function callAmplitudeBridge(handlerName, payload) {
        if (!bridge || typeof bridge.callHandler !== 'function') {
          return Promise.resolve(false);
        }
        return bridge.callHandler(handlerName, payload).catch(function(error) {
          console.error('[NativeBridge] ' + handlerName + ' failed:', error);
          return false;
        });
      }

      window.trackAmplitudeEvent = function(eventName, properties) {
        var normalizedEventName = normalizeString(eventName);
        if (!normalizedEventName) {
          console.warn('[NativeBridge] Drop Amplitude event: empty eventName');
          return Promise.resolve(false);
        }

        return callAmplitudeBridge('sendAmplitudeEvent', {
          event_name: normalizedEventName,
          properties: properties
        });
      };

      window.setAmplitudeUserId = function(userId, properties) {
        var normalizedUserId = normalizeString(userId);
        if (!normalizedUserId) {
          console.warn('[NativeBridge] Drop Amplitude identify: empty userId');
          return Promise.resolve(false);
        }

        return callAmplitudeBridge('identifyAmplitudeUser', {
          user_id: normalizedUserId,
          properties: properties
        });
      };

      window.HeyDAmplitude = Object.freeze({
        track: window.trackAmplitudeEvent,
        setUserId: window.setAmplitudeUserId,
        identify: window.setAmplitudeUserId
      });

      window.__heydNativeAmplitudeGuardInstalled = true;
      console.log('[NativeBridge] Amplitude guard installed');
    } catch (error) {
      console.error('[NativeBridge] Failed to install Amplitude guard', error);
    } finally {
      window.__heydNativeAmplitudeGuardInstalling = false;
    }
  }

  if (window.flutter_inappwebview && window.flutter_inappwebview._isNativeBridge) {
    installAmplitudeBridge(window.flutter_inappwebview);
    return;
  }

  var _callbackId = 0;
  var _callbacks = {};

  window.__resolveNativeBridgeCallback = function(callbackId, result, error) {
    var cb = _callbacks[callbackId];
    if (!cb) return;
    delete _callbacks[callbackId];
    clearTimeout(cb.timer);
    if (error) {
      cb.reject(new Error(error));
    } else {
      cb.resolve(result);
    }
  };

  // Low-level call that sends a message to the native bridge and returns a Promise.
  function _callNative(handlerName, args) {
    return new Promise(function(resolve, reject) {
      var id = 'cb_' + (++_callbackId);
      var timer = setTimeout(function() {
        delete _callbacks[id];
        reject(new Error('Bridge timeout: ' + handlerName));
      }, 60000);

      _callbacks[id] = { resolve: resolve, reject: reject, timer: timer };

      var message = JSON.stringify({
        callbackId: id,
        handlerName: handlerName,
        args: args
      });

      try {
        if (window.NativeBridge && window.NativeBridge.postMessage) {
          window.NativeBridge.postMessage(message);
        } else if (window.webkit && window.webkit.messageHandlers && window.webkit.messageHandlers.NativeBridge) {
          window.webkit.messageHandlers.NativeBridge.postMessage(message);
        } else {
          clearTimeout(timer);
          delete _callbacks[id];
          reject(new Error('NativeBridge not available'));
        }
      } catch(e) {
        clearTimeout(timer);
        delete _callbacks[id];
        reject(e);
      }
    });
  }

  // Front-server handler name → native handler mapping.
  // Each entry: { native: <nativeHandlerName>, transform: fn(args) => nativeArgs, result: fn(nativeResult) => webResult }
  var _handlerMap = {
    signInWithGoogleNative: {
      native: 'login',
      transform: function() { return ['Google']; }
    },
    signInWithAppleNative: {
      native: 'login',
      transform: function() { return ['Apple']; }
    },
    signInWithNaverNative: {
      native: 'login',
      transform: function() { return ['Naver']; }
    },
    signInWithKakaoNative: {
      native: 'login',
      transform: function() { return ['Kakao']; }
    },
    nativeSignOut: {
      native: 'logout',
      transform: function(args) { return args; }
    },
    onUserLogin: {
      native: 'onUserLogin',
      transform: function(args) { return args; }
    },
    onUserLogout: {
      native: 'completeLogout',
      transform: function(args) { return args; }
    },
    shareContent: {
      native: 'share',
      transform: function(args) {
        var data = args[0];
        if (data && typeof data === 'object') {
          return [data.url || data.text || ''];
        }
        return args;
      }
    },
    getPlatformInfo: {
      native: 'appInfo',
      result: function(info) {
        return { isAndroid: true, isIOS: false, platform: 'android', appInfo: info };
      }
    },
    isNativeApp: {
      native: 'isNativeApp',
      transform: function() { return []; }
    },
    openPulsePurchase: {
      native: 'openPulsePurchase',
      transform: function(args) { return args; }
    },
    verifyIAPPurchase: {
      native: 'verifyReceipt',
      transform: function(args) { return args; }
    },
    getPulseBalanceNative: {
      native: 'refreshDartBalance',
      transform: function(args) { return args; }
    },
    refreshPulseBalance: {
      native: 'refreshDartBalance',
      transform: function(args) { return args; }
    },
    onPurchaseComplete: {
      native: 'notifyPurchaseVerified',
      transform: function(args) { return args; }
    },
    openGoogleOAuth: {
      native: 'openExternalUrl',
      transform: function(args) {
        var data = args[0];
        if (data && typeof data === 'object') {
          return [data.url || ''];
        }
        return args;
      }
    },
    onOAuthComplete: {
      native: 'onOAuthComplete',
      transform: function(args) { return args; }
    },
    saveImageToGallery: {
      native: 'saveImageToGallery',
      transform: function(args) { return args; }
    },
    airbridgeWebCommand: {
      native: 'postMessage',
      transform: function(args) { return args; }
    },
    openSubscription: {
      native: 'openSubscription',
      transform: function(args) { return args; }
    },
    showPaywall: {
      native: 'showPaywall',
      transform: function(args) { return args; }
    },
    showDartPaywall: {
      native: 'showDartPaywall',
      transform: function(args) { return args; }
    },
    purchaseSubscriptionPackage: {
      native: 'purchaseSubscriptionPackage',
      transform: function(args) { return args; }
    },
    getCustomerInfo: {
      native: 'getCustomerInfo',
      transform: function(args) { return args; }
    },
    restorePurchases: {
      native: 'restorePurchases',
      transform: function(args) { return args; }
    },
    getVirtualCurrencyBalance: {
      native: 'getVirtualCurrencyBalance',
      transform: function(args) { return args; }
    },
    loadRewardAd: {
      native: 'loadRewardAd',
      transform: function(args) { return args; }
    },
    playRewardAd: {
      native: 'playRewardAd',
      transform: function(args) { return args; }
    },
    openOfferwall: {
      native: 'openOfferwall',
      transform: function(args) { return args; }
    },
    requestInAppReview: {
      native: 'requestInAppReview',
      transform: function(args) { return args; }
    },
    isInAppReviewAvailable: {
      native: 'isInAppReviewAvailable',
      transform: function(args) { return args; }
    },
    getNotificationStatus: {
      native: 'getNotificationStatus',
      transform: function(args) { return args; }
    },
    enableNotification: {
      native: 'enableNotification',
      transform: function(args) { return args; }
    },
    disableNotification: {
      native: 'disableNotification',
      transform: function(args) { return args; }
    },
    getFcmToken: {
      native: 'getFcmToken',
      transform: function(args) { return args; }
    },
    appInfo: {
      native: 'appInfo',
      transform: function(args) { return args; }
    },
    getAuthToken: {
      native: 'getAuthToken',
      transform: function(args) { return args; }
    },
    refreshAuthToken: {
      native: 'refreshAuthToken',
      transform: function(args) { return args; }
    }
  };

  var _bridge = {
    _isNativeBridge: true,
    callHandler: function(handlerName) {
      var args = Array.prototype.slice.call(arguments, 1);
      console.log('[NativeBridge] callHandler: ' + handlerName);

      var mapping = _handlerMap[handlerName];
      if (mapping) {
        // Custom async handler (combines multiple native calls)
        if (typeof mapping.handler === 'function') {
          return mapping.handler(args);
        }
        var nativeName = mapping.native;
        var nativeArgs = mapping.transform ? mapping.transform(args) : args;
        var resultTransform = mapping.result;
        return _callNative(nativeName, nativeArgs).then(function(result) {
          return resultTransform ? resultTransform(result) : result;
        });
      }

      // No mapping — pass through directly to native
      return _callNative(handlerName, args);
    }
  };

  try {
    var desc = Object.getOwnPropertyDescriptor(window, 'flutter_inappwebview');
    if (!desc || desc.configurable) {
      delete window.flutter_inappwebview;
      Object.defineProperty(window, 'flutter_inappwebview', {
        get: function() { return _bridge; },
        set: function(v) { console.warn('[NativeBridge] Blocked overwrite of flutter_inappwebview'); },
        configurable: false,
        enumerable: true
      });
      console.log('[NativeBridge] Shim installed with Object.defineProperty protection');
    }
  } catch(e) {
    window.flutter_inappwebview = _bridge;
    console.log('[NativeBridge] Shim installed via fallback assignment');
  }

  installAmplitudeBridge(_bridge);
})();
""".trimIndent()
}

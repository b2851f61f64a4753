// Stand-in for the AppsFlyer SDK's deep-link callback type, under the SDK's own names.
package com.appsflyer;

import java.util.Map;

final class t {

    interface d {
        void ˋ(Map<String, String> deeplinkData);

        void ˊ(String error);
    }
}

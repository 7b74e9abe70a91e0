/*
 * Runs the loaded plugins held in EnvSetup's parallel arrays at three points of a request:
 * request-body decoding, an execute check and response-body encoding. Each stage walks the indices
 * in order and skips entries whose load flag is false. It uses a plugin only if its secure-mode
 * flag is set (when beEncrypt) or its general-mode flag is set (otherwise). In the body stages
 * each plugin receives the previous plugin's output.
 */
package com.lordara.shttp.server;

import com.lordara.shttp.pluspack.PluggableProducts;

import java.io.Serializable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Runs the loaded pluggable products on request and response data.
 */
public class PluggableProductsEngine implements Serializable {

    public static byte[] requestBodyDecode(HttpServletRequest request, HttpServletResponse response,
                                           byte[] data, String contentType, boolean beEncrypt) {
        // These attributes are read only for log lines, and getAttribute yields null if they were
        // never set.
        String clientInfo = (String) request.getAttribute("_shttp_client_info_");
        String req_URI = (String) request.getAttribute("_shttp_req_URI_");
        // The load-flag array's length drives the loop, so the mode and object arrays must be at
        // least that long.
        if (EnvSetup.etcPPLoadFlag != null && EnvSetup.etcPPLoadFlag.length > 0)
            for (int i = 0; i < EnvSetup.etcPPLoadFlag.length; i++) {
                if (!EnvSetup.etcPPLoadFlag[i])
                    continue;

                // && binds tighter than ||, so this reads (beEncrypt && secure) || (!beEncrypt &&
                // general). For example, with beEncrypt true, secure false and general true, the
                // plugin is skipped.
                if ((beEncrypt && EnvSetup.etcPPSecureMode[i]) ||
                        !beEncrypt && EnvSetup.etcPPGeneralMode[i]) {
                    try {
                        PluggableProducts pp = EnvSetup.etcPPStaticObject[i];
                        // data is replaced only when the call returns, so a plugin that throws
                        // leaves the previous bytes for the next plugin.
                        data = pp.requestBodyDecode(request, response, data, contentType);
                    } catch (Exception ex) {
                        // i + 1 numbers plugins from 1 in the message. The error is logged, and
                        // the loop goes on.
                        Logger.error(clientInfo, req_URI, "plugin",
                                new StringBuffer((i + 1) + "번째 Pluggable Products" + " 의 requestBodyDecode 수행 중 오류가 발생했습니다. : ")
                                        .append(Util.getTraceString(ex)).toString());
                    }
                }
            }
        return data;
    }

    public static boolean execute(HttpServletRequest request, HttpServletResponse response, boolean beEncrypt) {
        String clientInfo = (String) request.getAttribute("_shttp_client_info_");
        String req_URI = (String) request.getAttribute("_shttp_req_URI_");
        if (EnvSetup.etcPPLoadFlag != null && EnvSetup.etcPPLoadFlag.length > 0)
            for (int i = 0; i < EnvSetup.etcPPLoadFlag.length; i++) {
                if (!EnvSetup.etcPPLoadFlag[i])
                    continue;

                if ((beEncrypt && EnvSetup.etcPPSecureMode[i]) ||
                        !beEncrypt && EnvSetup.etcPPGeneralMode[i]) {
                    try {
                        PluggableProducts pp = EnvSetup.etcPPStaticObject[i];
                        // The first plugin returning false stops the loop, so later plugins do not
                        // run. A thrown Exception instead counts as a pass after logging.
                        if (!pp.execute(request, response))
                            return false;
                    } catch (Exception ex) {
                        Logger.error(clientInfo, req_URI, "plugin",
                                new StringBuffer((i + 1) + "번째 Pluggable Products" + " 의 execute 수행 중 오류가 발생했습니다. : ")
                                        .append(Util.getTraceString(ex)).toString());
                    }
                }
            }
        // Also true when no plugin is loaded or the flag array is null or empty.
        return true;
    }

    public static byte[] responseBodyEncode(HttpServletRequest request, HttpServletResponse response, byte[] data, boolean beEncrypt) {
        String clientInfo = (String) request.getAttribute("_shttp_client_info_");
        String req_URI = (String) request.getAttribute("_shttp_req_URI_");
        if (EnvSetup.etcPPLoadFlag != null && EnvSetup.etcPPLoadFlag.length > 0)
            for (int i = 0; i < EnvSetup.etcPPLoadFlag.length; i++) {
                if (!EnvSetup.etcPPLoadFlag[i])
                    continue;

                if ((beEncrypt && EnvSetup.etcPPSecureMode[i]) ||
                        !beEncrypt && EnvSetup.etcPPGeneralMode[i]) {
                    try {
                        PluggableProducts pp = EnvSetup.etcPPStaticObject[i];
                        // Chains like requestBodyDecode: each enabled plugin encodes the previous
                        // result, and a failing one is skipped.
                        data = pp.responseBodyEncode(request, response, data);
                    } catch (Exception ex) {
                        Logger.error(clientInfo, req_URI, "plugin",
                                new StringBuffer((i + 1) + "번째 Pluggable Products" + " 의 responseBodyEncode 수행 중 오류가 발생했습니다. : ")
                                        .append(Util.getTraceString(ex)).toString());
                    }
                }
            }
        return data;
    }
}

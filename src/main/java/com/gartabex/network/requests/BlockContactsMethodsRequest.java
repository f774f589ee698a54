/*
 * Builds block and unblock requests. The array body lists, for each owner JID, the JIDs of its
 * contact methods as converted by JidUtil.
 */
package com.gartabex.network.requests;

import com.gartabex.data.ContactMethod;
import com.gartabex.util.JidUtil;

import java.util.ArrayList;
import java.util.List;

/** POST blocks, DELETE unblocks; body [{"jid": owner, "blockList": [jids]}]. */
public class BlockContactsMethodsRequest extends GartabexRequest {

    public BlockContactsMethodsRequest(String url, String method, BlockContactMethodsRequest[] body) {
        super(url, method, body);
    }

    public static class BlockContactMethodsRequest {
        private final String jid;
        private final List<String> blockList = new ArrayList<String>();

        public BlockContactMethodsRequest(List<ContactMethod> contactMethods, String jid) {
            this.jid = jid;
            // An empty contact method list sends an empty blockList.
            for (ContactMethod contactMethod : contactMethods) {
                blockList.add(JidUtil.getJid(contactMethod));
            }
        }
    }
}

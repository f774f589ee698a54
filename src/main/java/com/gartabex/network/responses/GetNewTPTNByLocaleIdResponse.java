/*
 * Reply whose body is read directly into GetTptnByLocaleImpl from the data package.
 */
package com.gartabex.network.responses;

import com.gartabex.data.impl.GetTptnByLocaleImpl;

public class GetNewTPTNByLocaleIdResponse extends Response<GetTptnByLocaleImpl> {

    public GetNewTPTNByLocaleIdResponse() {
        super(GetTptnByLocaleImpl.class);
    }
}

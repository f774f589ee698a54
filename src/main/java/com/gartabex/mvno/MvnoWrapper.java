package com.gartabex.mvno;

import com.gartabex.npi.Destroyable;

/** Platform side of the MVNO service. */
public interface MvnoWrapper extends Destroyable {
}

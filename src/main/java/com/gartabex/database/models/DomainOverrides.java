package com.gartabex.database.models;

/** Platform domains that replace the configured server domains (see UrlHelper.setPlatformDomains). */
public class DomainOverrides {
}

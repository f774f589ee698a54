package com.gartabex.groupmms;

import com.gartabex.data.ContactMethod;
import com.gartabex.npi.Destroyable;
import com.gartabex.user.UserService;
import java.util.List;

/** Group MMS topics: the display topic of a group made of phone-number recipients. */
public interface GroupMMSWrapper extends Destroyable {

    String getGroupMMSTopicFromRecipients(UserService userService, List<ContactMethod> recipients);

    List<ContactMethod> getSortedRecipientContactMethodList(UserService userService, List<ContactMethod> recipients);
}

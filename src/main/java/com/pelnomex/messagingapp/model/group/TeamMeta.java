package com.pelnomex.messagingapp.model.group;

import com.pelnomex.messagingapp.model.base.Meta;

/**
 * Meta of a team (a branch): its id and name come from Meta.
 */
public class TeamMeta extends Meta {
}

package com.ixdaro.atoti.ai.core.private_.graphql.chat;

import com.ixdaro.atoti.server.base.private_.pivot.graphql.query.GlobalIdentifier;

/** Output type for {@link UpdateChatController}. */
record UpdateChatOutput(GlobalIdentifier.SingleInstance chat) {}

package com.talsatro.perfectgym.entitiesendpoint.responses

class VerifyEmailGoApiResult {
    /** How a member with the checked address signs in, or that the address is unknown. */
    enum class Action(val action: String) {
        PASSWORD("Password"), PASSWORD_FB("PasswordFb"), NO_PASSWORD("NoPassword"), REGISTRATION("Registration"), ON_LINE_JOIN("OnlineJoin")
    }
}

class AccountAuthorizationGoApiResult {
    enum class Action(val value: String) { loggedIn("LoggedIn"), waitingForEmailConfirmation("WaitingForEmailConfirmation") }
}

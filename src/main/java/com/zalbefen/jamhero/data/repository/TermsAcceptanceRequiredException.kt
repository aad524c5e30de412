package com.zalbefen.jamhero.data.repository

/** The server refuses media uploads until the user has accepted the User Agreement. */
class TermsAcceptanceRequiredException(message: String) : Exception(message)

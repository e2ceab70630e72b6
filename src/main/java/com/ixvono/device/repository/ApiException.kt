package com.ixvono.device.repository

/** A backend answer with a non-zero [code]; 1004 means the token expired. */
class ApiException(val code: Int, message: String) : Exception(message)

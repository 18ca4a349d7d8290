package com.allalia.mobile.app

/**
 * The way one connection leaves the device.
 */
enum class RouteAction {
    DIRECT,
    RU_SINGLE,
    FOREIGN_DOUBLE,
    FOREIGN_SINGLE,
}

package com.meldalin.utils

// Moves a driver's marker on the map in the full app; only the type is used here (RideDataPojo.UserInfo)
class AnimateMarker

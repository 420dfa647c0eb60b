package com.lanvotro.mockingbird.instrumenter;

class SystemClassNodeInfoCache$1 {
}

package com.lanvotro.lib.mockingbird.java.util;

package com.lanvotro.lib.interceptor;

/*SYNTHETIC*/ class Interceptor$1 {}

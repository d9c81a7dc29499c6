package com.zalbero.core.security

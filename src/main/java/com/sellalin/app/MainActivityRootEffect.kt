package com.sellalin.app

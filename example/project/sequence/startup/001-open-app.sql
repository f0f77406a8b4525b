alter pluggable database @serviceName@_APP open read write ;

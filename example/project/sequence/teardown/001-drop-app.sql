drop pluggable database @serviceName@_APP including datafiles ;
